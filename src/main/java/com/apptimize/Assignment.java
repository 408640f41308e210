package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A test id and the variant id it is assigned to.
 */
public class Assignment {
    final long testId;
    final long variantId;

    Assignment(long testId, long variantId) {
        this.testId = testId;
        this.variantId = variantId;
    }

    static Assignment fromJson(JSONArray json) throws JSONException {
        return new Assignment(json.getLong(0), json.getLong(1));
    }

    JSONArray toJson() {
        return new JSONArray().put(testId).put(variantId);
    }
}
