package com.apptimize;

import org.json.JSONObject;

/**
 * A variable as the experiment metadata sets it: its name, value type, its value, and whether the code default is
 * used instead.
 */
public class Variable {
    // the value type of a code-block test's variable, whose value is the variant's method name
    static final String CODE_BLOCK_TYPE = "codeBlock";

    private final String name;
    private final String type;
    private final boolean useDefault;
    private final Object value;

    public Variable(String name, String type, boolean useDefault, Object value) {
        this.name = name;
        this.type = type;
        this.useDefault = useDefault;
        this.value = value;
    }

    // A variable action of a variant: {"name", "type", "value", "useDefault", "codeBlock"}; null if it sets none.
    static Variable fromJson(JSONObject json) {
        final String name = json.optString("name", null);
        if (name == null) {
            return null;
        }
        final String type = json.optString("type", null);
        final boolean useDefault = json.optBoolean("useDefault", false);
        final Object value = json.isNull("value") ? null : json.opt("value");
        final String codeBlock = json.optString("codeBlock", null);
        if (CODE_BLOCK_TYPE.equals(type)) {
            return new CodeBlockVariable(name, codeBlock, useDefault, type, value);
        }
        return new TypedVariable(name, type, useDefault, value, codeBlock);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean useDefault() {
        return useDefault;
    }

    public Object getValue() {
        return value;
    }
}
