/*
 * Concrete BaseExperimentRequestBuilder whose self() returns this, so chained setters return
 * ExperimentRequestBuilder.
 */
package com.apptimize;

class ExperimentRequestBuilder extends BaseExperimentRequestBuilder<ExperimentRequestBuilder> {
    protected ExperimentRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected ExperimentRequestBuilder self() {
        return this;
    }
}
