package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric's count with its source and target conditions as evaluated now, sent to the live session.
 */
class MetricSnapshot extends JSONObject {
    MetricSnapshot(SyncClient client, Long count, Metric metric, EvalContext evalContext) throws JSONException {
        put("count", count);
        put("source", metric.toSourceJson(evalContext));
        put("target", metric.toTargetJson(evalContext));
    }
}
