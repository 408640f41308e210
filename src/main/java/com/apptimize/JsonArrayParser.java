package com.apptimize;

import org.json.JSONArray;

final class JsonArrayParser
    implements StringParser<JSONArray> {

    /**
     * Create a JSONArray from a string representation of a JSONArray value.
     *
     * @param json String representation of a JSONArray value.
     * @return JSONArray corresponding to String JSON representation.
     */
    @Override
    public JSONArray parse(final String json) {
        return new JSONArray(json);
    }
}
