package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A node whose matched and unmatched conditions are reported in metric snapshots.
 */
public interface Metric {
    Long getCreatedAt();

    JSONArray toSourceJson(EvalContext features) throws JSONException;

    JSONArray toTargetJson(EvalContext features) throws JSONException;
}
