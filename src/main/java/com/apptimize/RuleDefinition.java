/*
 * Parses an experiment from JSON into its segment conditions, target actions and test list, and
 * writes it back into one object with an empty test list left out. It is a node of the metadata
 * tree: visitors dispatch through matches, and its children are its tests.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment: its conditions and the test variants a user can be enrolled in.
 */
public class RuleDefinition implements ConfigSource, TreeNode {
    /**
     * The segment conditions, which getSourceFilters exposes.
     */
    private final SegmentRule source;

    /**
     * The action list whose conditions getTargetFilters exposes.
     */
    private final ActionList target;

    private static final String TESTS_KEY = "tests";

    private final List<TestDefinition> tests;

    private RuleDefinition(SegmentRule source, ActionList target, List<TestDefinition> tests) {
        this.source = source;
        this.target = target;
        // The wrapper blocks changes through this field, but it is a view of the caller's list
        // rather than a copy; parse always passes a fresh list.
        this.tests = Collections.unmodifiableList(tests);
    }

    public static RuleDefinition parse(JSONObject json, TaskQueue sdkContext) throws JSONException {
        SegmentRule source = SegmentRule.fromJson(json, sdkContext);
        ActionList target = ActionList.fromJson(json, sdkContext);
        return new RuleDefinition(source, target, RuleDefinition.parseTests(json, sdkContext));
    }

    /**
     * Each part writes its own keys into the same object, so parsing the output reads each part
     * back from its own key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        source.writeTo(json);
        target.writeTo(json);
        RuleDefinition.writeTests(json, tests);
        return json;
    }

    @Override
    public List<TargetingCondition> getSourceFilters() {
        return source.getConditions();
    }

    @Override
    public List<TargetingCondition> getTargetFilters() {
        return target.getConditions();
    }

    static List<TestDefinition> parseTests(JSONObject json, TaskQueue sdkContext) throws JSONException {
        List<TestDefinition> tests = new ArrayList<TestDefinition>();
        // A missing or non-array "tests" value gives no tests rather than an error, while an
        // element that is not an object throws JSONException.
        JSONArray array = json.optJSONArray(TESTS_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                tests.add(TestDefinition.fromJson(array.getJSONObject(i), sdkContext));
            }
        }
        return tests;
    }

    static void writeTests(JSONObject json, List<TestDefinition> tests) throws JSONException {
        // Leaving the key out when there are no tests matches parseTests reading an absent key as
        // empty, so a round trip keeps the same tests.
        if (!tests.isEmpty()) {
            JSONArray array = new JSONArray();
            for (TestDefinition test : tests) {
                array.put(test.toJson());
            }
            json.put(TESTS_KEY, array);
        }
    }

    @Override
    public boolean matches(RuleVisitor visitor) {
        // Double dispatch: the visitor's RuleDefinition overload runs, and its answer is returned.
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // A fresh copy typed as TreeNode and made read-only, so callers can't alter the tests
        // through it.
        return Collections.<TreeNode>unmodifiableList(new ArrayList<TreeNode>(tests));
    }
}
