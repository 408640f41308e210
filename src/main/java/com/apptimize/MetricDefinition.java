/*
 * Reads a metric from one JSON object: the source conditions through SegmentRule, the target
 * conditions through ActionList and the tests through RuleDefinition all come from that same
 * object. toJson writes the three back into one new object in that order. As a TreeNode, it
 * accepts a visitor through matches and exposes its tests as children, so full traversals reach
 * them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric: its conditions and the test variants whose results it reports.
 */
public class MetricDefinition implements ConfigSource, TreeNode {
    private final SegmentRule source;

    private final ActionList target;

    private final List<TestDefinition> tests;

    private MetricDefinition(SegmentRule source, ActionList target, List<TestDefinition> tests) {
        this.source = source;
        this.target = target;
        // The read-only wrapper is a view, so changes the caller later makes to the passed list
        // still show through.
        this.tests = Collections.unmodifiableList(tests);
    }

    public static MetricDefinition parse(JSONObject json, TaskQueue sdkContext) throws JSONException {
        SegmentRule source = SegmentRule.fromJson(json, sdkContext);
        ActionList target = ActionList.fromJson(json, sdkContext);
        return new MetricDefinition(source, target, RuleDefinition.parseTests(json, sdkContext));
    }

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

    @Override
    public boolean matches(RuleVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // Copies into a new List<TreeNode>, because a List<TestDefinition> cannot be returned as
        // one, then wraps the copy read-only.
        return Collections.<TreeNode>unmodifiableList(new ArrayList<TreeNode>(tests));
    }
}
