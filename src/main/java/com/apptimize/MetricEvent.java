/*
 * Adds the metric id taken from the builder to the event's JSON under "metricId", through the
 * writeFields hook of BaseEvent.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class MetricEvent extends BaseEvent {
    private final int metricId;

    protected MetricEvent(final MetricRequestBuilder<?> builder) {
        super(builder);
        metricId = MetricRequestBuilder.metricIdOf(builder);
    }

    @Override
    protected void writeFields(final JSONObject jo) throws JSONException {
        jo.put("metricId", metricId);
    }
}
