package com.apptimize;

import org.json.JSONObject;

/**
 * An action that carries a change (and the resources it requests).
 */
public class MetricAction extends Constants {
    static final String KEY = "change";

    private final ExperimentInfo metric;

    MetricAction(JSONObject json, ExperimentInfo metric) {
        super(json);
        this.metric = metric;
    }

    public ExperimentInfo getMetric() {
        return metric;
    }
}
