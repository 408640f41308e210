package com.apptimize;

import org.json.JSONObject;

class SessionEvent extends BaseEvent {
    private final long sessionId;
    private final TestRecord event;

    private static final String key = "";

    public static OperatorBuilder<?> create() {
        return new SessionEventBuilder(EventType.SESSION);
    }

    protected SessionEvent(final OperatorBuilder<?> builder) {
        super(builder);
        sessionId = builder.sessionId;
        event = builder.event;
    }

    @Override
    protected void writeFields(final JSONObject jo) {
        jo.put("", sessionId);
        if (null != event && -1 != event.getPrimaryId() && -1 != event.getSecondaryId()) {
            jo.put(key, event.toJson());
        }
    }
}
