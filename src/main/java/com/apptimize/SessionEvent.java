/*
 * An event holding a session id and at most one test record, both read from a session request
 * builder.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class SessionEvent extends BaseEvent {
    private final long sessionId;
    private final TestRecord event;

    private static final String key = "";

    public static BaseSessionRequestBuilder<?> create() {
        return new SessionRequestBuilder(RequestConfig.SESSION);
    }

    protected SessionEvent(final BaseSessionRequestBuilder<?> builder) {
        super(builder);
        sessionId = builder.sessionId;
        event = builder.event;
    }

    @Override
    protected void writeFields(final JSONObject jo) throws JSONException {
        jo.put("", sessionId);
        // The session id is always written, but the record goes in only if it is present and
        // neither of its ids is -1.
        if (null != event && -1 != event.getPrimaryId() && -1 != event.getSecondaryId()) {
            jo.put(key, event.toJson());
        }
    }
}
