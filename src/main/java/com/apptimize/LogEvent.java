/*
 * Writes a log event's level and fields into the event JSON; both are taken from the request
 * builder when the event is made.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class LogEvent extends BaseEvent {
    private final String logLevel;
    private final java.util.Map logFields;

    protected LogEvent(final LogRequestBuilder<?> builder) {
        super(builder);
        logLevel = LogRequestBuilder.logLevelOf(builder);
        logFields = LogRequestBuilder.logFieldsOf(builder);
    }

    @Override
    protected void writeFields(final JSONObject jo) throws JSONException {
        // putOpt skips the key when the level is null.
        jo.putOpt("level", logLevel);
        if (logFields != null) {
            // The fields are written as a nested object only when present, so a null map leaves
            // the key out.
            jo.put("fields", new JSONObject(logFields));
        }
    }
}
