/*
 * Reads a node's segment conditions from the "segment" array of its JSON, keeps them in a
 * read-only list, and writes them back under the same key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conditions a user must meet to be in the segment of a node.
 */
class SegmentRule {
    private static final String KEY = "segment";

    private final List<TargetingCondition> conditions;

    private SegmentRule(List<TargetingCondition> conditions) {
        this.conditions = Collections.unmodifiableList(conditions);
    }

    static SegmentRule fromJson(JSONObject json, TaskQueue sdkContext) throws JSONException {
        List<TargetingCondition> conditions = new ArrayList<TargetingCondition>();
        // No "segment" key, or a value that isn't an array, gives an empty condition list; an
        // element that isn't an object throws JSONException.
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                conditions.add(TargetingCondition.fromJson(array.getJSONObject(i), sdkContext));
            }
        }
        return new SegmentRule(conditions);
    }

    List<TargetingCondition> getConditions() {
        return conditions;
    }

    void writeTo(JSONObject json) throws JSONException {
        // With no conditions the key is left out, which fromJson reads back as the same empty
        // list.
        if (!conditions.isEmpty()) {
            json.put(KEY, TargetingCondition.toJsonArray(conditions));
        }
    }
}
