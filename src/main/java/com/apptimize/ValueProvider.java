package com.apptimize;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a targeting condition reads the value it compares.
 */
public abstract class ValueProvider {
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    final String key;
    final String name;

    ValueProvider(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public abstract Object getValue(EvalContext context);

    /** True when the value reads as a dotted version number, so it is compared part by part. */
    public boolean comparesAsVersion(EvalContext context) {
        Object value = getValue(context);
        return value instanceof String && VERSION.matcher((String) value).matches();
    }

    public void reportMissingValue() {
        AppLog.debug(TargetingCondition.TAG, name);
    }

    public void writeTo(JSONObject json) throws JSONException {
        json.put(key, name);
    }
}
