/*
 * Concrete EventRequestBuilder whose self() returns this, so chained setters return
 * ResultRequestBuilder and build yields a CombinedEvent.
 */
package com.apptimize;

class ResultRequestBuilder extends EventRequestBuilder<ResultRequestBuilder> {
    protected ResultRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected ResultRequestBuilder self() {
        return this;
    }
}
