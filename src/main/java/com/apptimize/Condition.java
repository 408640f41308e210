package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One input of the bucketing hash: a fixed hash, or the user id.
 */
public abstract class Condition {
    public static Condition fromJson(JSONObject json) {
        String hash = json.optString(HashedCondition.KEY, null);
        if (hash != null) {
            return new HashedCondition(hash);
        }
        return new StringPairRecord();
    }

    public abstract JSONObject toJson() throws JSONException;
}
