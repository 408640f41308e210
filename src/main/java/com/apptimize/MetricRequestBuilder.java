/*
 * Builder for MetricEvent that adds an integer metric id, 0 unless metricId is called, which
 * MetricEvent can read back through metricIdOf.
 */
package com.apptimize;

public abstract class MetricRequestBuilder<T extends MetricRequestBuilder<T>> extends RequestBuilder<T, MetricEvent> {

    public MetricRequestBuilder(RequestConfig c) {
        super(c);
    }

    public T metricId(int metricId) {
        this.metricId = metricId;
        return self();
    }

    private int metricId;

    @Override
    public MetricEvent build() {
        return new MetricEvent(this);
    }

    static int metricIdOf(MetricRequestBuilder builder) {
        return builder.metricId;
    }
}
