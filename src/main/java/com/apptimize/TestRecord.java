package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One test the user is enrolled in, as events report it: the test id and the two ids of its enrolled variant
 * (-1 when the test is unknown).
 */
public class TestRecord {
    private final long testId;
    private final long primaryId;
    private final long secondaryId;

    public TestRecord(long testId, long primaryId, long secondaryId) {
        this.testId = testId;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    public long getPrimaryId() {
        return primaryId;
    }

    public long getSecondaryId() {
        return secondaryId;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jo = new JSONObject();
        jo.put("testId", testId);
        jo.put("primaryId", primaryId);
        jo.put("secondaryId", secondaryId);
        return jo;
    }
}
