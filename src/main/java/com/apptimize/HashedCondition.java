/*
 * A targeting condition carrying a fixed hash seed, which it writes out as a one-entry JSON object
 * under the "hash" key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucketing input given as a fixed hash seed.
 */
public class HashedCondition extends Condition {
    static final String KEY = "hash";

    private final String hash;

    HashedCondition(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null hash gives an empty object.
        json.put(KEY, hash);
        return json;
    }
}
