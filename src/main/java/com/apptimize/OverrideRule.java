/*
 * Parses one branch from JSON, holding only the tests that RuleDefinition reads from the object.
 * toJson writes them back, and getChildren exposes them read-only so visitors descend into them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One branch of a Targeting block: the test variants of one bucket range.
 */
public class OverrideRule implements TreeNode {
    private final List<TestDefinition> tests;

    private OverrideRule(List<TestDefinition> tests) {
        this.tests = Collections.unmodifiableList(tests);
    }

    public static OverrideRule fromJson(JSONObject json, TaskQueue sdkContext) throws JSONException {
        return new OverrideRule(RuleDefinition.parseTests(json, sdkContext));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        RuleDefinition.writeTests(json, tests);
        return json;
    }

    @Override
    public boolean matches(RuleVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // Copied into a fresh List<TreeNode>, because a List<TestDefinition> cannot be returned as
        // one, then wrapped read-only.
        return Collections.<TreeNode>unmodifiableList(new ArrayList<TreeNode>(tests));
    }
}
