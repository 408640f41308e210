/*
 * Converts a JSON object into a map of flag names to booleans, where null input gives an empty
 * map, and rebuilds a JSON object from that map in toJson.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feature flags by name, as kept in the local state store (a JSON object of booleans).
 */
class FeatureFlags {
    private final Map<String, Boolean> flags;

    private FeatureFlags(Map<String, Boolean> flags) {
        this.flags = flags;
    }

    static FeatureFlags fromJson(JSONObject json) {
        final Map<String, Boolean> flags = new HashMap<String, Boolean>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // optBoolean returns false for a value that is neither a boolean nor a "true" or
                // "false" string.
                flags.put(key, json.optBoolean(key));
            }
        }
        return new FeatureFlags(flags);
    }

    JSONObject toJson() {
        return new JSONObject(flags);
    }

    Map<String, Boolean> getFlags() {
        // Returns the held map itself rather than a copy.
        return flags;
    }
}
