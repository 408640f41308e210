/*
 * fromJson recurses through objects and arrays and toMap uses it for each value, so nested JSON
 * becomes nested maps and lists. toJson goes the other way for one map and leaves the conversion
 * of nested values to JSONObject.wrap.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// JSON to plain Java values (maps, lists, strings, numbers, booleans, null) and back.
final class JsonUtil {
    static Map<Object, Object> toMap(JSONObject json) throws JSONException {
        final Map<Object, Object> map = new HashMap<Object, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    static Object fromJson(Object value) throws JSONException {
        // The JSON null marker becomes a real null, so callers can test it with == null.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through unchanged.
        return value;
    }

    static JSONObject toJson(Map<?, ?> map) throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become strings, so a null key becomes "null". wrap turns collections, maps and
            // arrays into JSON, and turns a null value into the JSON null marker.
            json.put(String.valueOf(entry.getKey()), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }
}
