/*
 * Reads an override from JSON: an optional "filters" array of targeting conditions plus the tests
 * that RuleDefinition parses from the same object. toJson writes them back and leaves out
 * "filters" when the list is empty, so an override without filters round-trips with no extra key.
 * Its tests are its tree children for visitors.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An override: the test variants every user who meets all its filters is enrolled in.
 */
public class OverrideDefinition implements TreeNode {
    private static final String FILTERS_KEY = "filters";

    /**
     * Stored as built, without a read-only wrapper; getFilters hands callers this same list.
     */
    private final List<TargetingCondition> filters;

    private final List<TestDefinition> tests;

    private OverrideDefinition(List<TargetingCondition> filters, List<TestDefinition> tests) {
        this.filters = filters;
        this.tests = Collections.unmodifiableList(tests);
    }

    public static OverrideDefinition parse(JSONObject json, TaskQueue sdkContext) throws JSONException {
        List<TargetingCondition> filters = new ArrayList<TargetingCondition>();
        // optJSONArray gives null when the key is missing or not an array, which leaves the filter
        // list empty.
        JSONArray array = json.optJSONArray(FILTERS_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object makes getJSONObject throw JSONException, which
                // ends the whole parse.
                filters.add(TargetingCondition.fromJson(array.getJSONObject(i), sdkContext));
            }
        }
        return new OverrideDefinition(filters, RuleDefinition.parseTests(json, sdkContext));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (!filters.isEmpty()) {
            json.put(FILTERS_KEY, TargetingCondition.toJsonArray(filters));
        }
        RuleDefinition.writeTests(json, tests);
        return json;
    }

    public List<TargetingCondition> getFilters() {
        return filters;
    }

    @Override
    public boolean matches(RuleVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        return Collections.<TreeNode>unmodifiableList(new ArrayList<TreeNode>(tests));
    }
}
