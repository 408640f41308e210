/*
 * Reads a node's "rollout" array into a read-only list of targeting conditions, and writes it back
 * under the same key. A missing array parses to an empty list, and an empty list writes no key, so
 * a node without rollout stays without one after a round trip.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conditions that roll a node out to a user.
 */
class ActionList {
    private static final String KEY = "rollout";

    private final List<TargetingCondition> conditions;

    private ActionList(List<TargetingCondition> conditions) {
        // The backing ArrayList is built only inside fromJson, so this read-only wrapper is the
        // sole view of it.
        this.conditions = Collections.unmodifiableList(conditions);
    }

    static ActionList fromJson(JSONObject json, TaskQueue sdkContext) throws JSONException {
        List<TargetingCondition> conditions = new ArrayList<TargetingCondition>();
        // optJSONArray yields null when the key is absent or not an array, which leaves the
        // condition list empty instead of throwing.
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element makes getJSONObject throw JSONException, which aborts the
                // whole parse rather than skipping that entry.
                conditions.add(TargetingCondition.fromJson(array.getJSONObject(i), sdkContext));
            }
        }
        return new ActionList(conditions);
    }

    List<TargetingCondition> getConditions() {
        return conditions;
    }

    void writeTo(JSONObject json) throws JSONException {
        // Skipping the empty case keeps an absent rollout from coming back as an empty array.
        if (!conditions.isEmpty()) {
            json.put(KEY, TargetingCondition.toJsonArray(conditions));
        }
    }
}
