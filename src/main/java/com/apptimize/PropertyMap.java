/*
 * Holds an immutable map of property names to values, built from a JSON object or an existing Map.
 * Equality and hashing come from the map's contents. countMatches checks every key of this map
 * against another map, using a lookup for keys the other map lacks.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyMap implements Serializable {
    private final Map<String, Object> properties;

    public PropertyMap(JSONObject json) throws JSONException {
        Map<String, Object> propertyMap = new HashMap<String, Object>();
        for (Iterator<String> propertyNameIter = json.keys(); propertyNameIter.hasNext(); ) {
            String propertyName = propertyNameIter.next();
            if (propertyName != null) {
                // Each raw JSON value is converted by JsonUtil.fromJson, then the whole map is
                // normalized before being wrapped.
                propertyMap.put(propertyName, JsonUtil.fromJson(json.get(propertyName)));
            }
        }
        Normalizer.normalize(propertyMap);
        this.properties = Collections.unmodifiableMap(propertyMap);
    }

    public PropertyMap(Map<String, Object> properties) {
        // The entries are copied into a new HashMap, so later changes to the caller's map do not
        // show through, and no normalizing is done.
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
    }

    public JSONObject toJson() {
        return new JSONObject(properties);
    }

    // Returns the number of matching keys, or -1 as soon as one key differs.
    public int countMatches(PropertyMap that, Lookup lookup) {
        int matchedKeys = 0;
        // For example, with this {a:1, b:2}, that {a:1} and a lookup giving b as 2, the result is
        // 2, but if the lookup gives 3 it is -1. An empty map returns 0, and keys found only in
        // that map are ignored.
        for (String key : properties.keySet()) {
            // A key present in that map with a null value is used as null, without falling back to
            // the lookup.
            Object thatValue = that.properties.containsKey(key) ?
                    that.properties.get(key) :
                    lookup.getValue(key);

            if (Equality.valuesEqual(properties.get(key), thatValue)) {
                matchedKeys++;
            } else {
                return -1;
            }
        }
        return matchedKeys;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PropertyMap))
            return false;
        PropertyMap that = (PropertyMap) obj;
        return properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    public static List<PropertyMap> fromJsonArray(JSONArray array) throws JSONException {
        List<PropertyMap> propertyMaps = new ArrayList<PropertyMap>();
        // Every element must be a JSON object, otherwise getJSONObject throws and no list is
        // returned.
        for (int i = 0; i < array.length(); i++)
            propertyMaps.add(new PropertyMap(array.getJSONObject(i)));
        return propertyMaps;
    }

    public static JSONArray toJsonArray(List<PropertyMap> propertyMaps) {
        JSONArray array = new JSONArray();
        for (PropertyMap properties : propertyMaps)
            array.put(properties.toJson());
        return array;
    }
}
