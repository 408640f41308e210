/*
 * An abstract base with no state that declares a weight, tracking keys, a key, the segments it
 * collects as ExperimentInfo, and a JSON form.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of experiment metadata.
 */
public abstract class ExperimentBase {
    public abstract int getWeight();

    public abstract List<String> getTrackingKeys();

    public abstract String getKey();

    public abstract List<ExperimentInfo> collectSegments();

    public abstract JSONObject toJson() throws JSONException;
}
