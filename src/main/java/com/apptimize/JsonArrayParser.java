package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser
    implements ValueCodec<JSONArray> {

    /**
     * Create a JSONArray from a string representation of a JSONArray value.
     *
     * @param json String representation of a JSONArray value.
     * @return JSONArray corresponding to String JSON representation.
     */
    @Override
    public JSONArray decode(final String json) throws JSONException {
        return new JSONArray(json);
    }
}
