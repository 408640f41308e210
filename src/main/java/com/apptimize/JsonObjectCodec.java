/*
 * Decodes a string into a JSONObject; text that is not a JSON object throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectCodec implements ValueCodec<JSONObject> {
    @Override
    public JSONObject decode(final String json) throws JSONException {
        return new JSONObject(json);
    }
}
