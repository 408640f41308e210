package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A registered dynamic variable with its type and current value, sent to the live session.
 */
class VariableInfo extends JSONObject {
    VariableInfo(SyncClient client, ApptimizeVar variable, String type, Object value) throws JSONException {
        put("name", variable.name);
        put("type", type);
        put("value", value == null ? JSONObject.NULL : JSONObject.wrap(value));
    }
}
