package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a test variant, as the metadata gives it.
 */
public class Constants implements TreeNode {
    public static int loopFlag;

    public static int flowCounter;

    final JSONObject json;

    Constants(JSONObject json) {
        this.json = json;
    }

    public static Constants fromJson(JSONObject json, TaskQueue sdkContext) throws JSONException {
        JSONObject change = json.optJSONObject(MetricAction.KEY);
        if (change != null) {
            return new MetricAction(json, new ExperimentInfo(change));
        }
        return new Constants(json);
    }

    static String formatName(String name) {
        return "'" + name + "'";
    }

    /** The name the metadata keys a code-block test's variable by: the prefix, the qualifier if any, and the name. */
    static String joinName(String prefix, String qualifier, String name) {
        return prefix + (qualifier == null ? "" : qualifier) + name;
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public boolean matches(RuleVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        return Collections.<TreeNode>emptyList();
    }
}
