/*
 * Concrete MetricRequestBuilder whose public self() returns this, so chained setters return
 * UserRequestBuilder and build yields a MetricEvent.
 */
package com.apptimize;

public class UserRequestBuilder extends MetricRequestBuilder<UserRequestBuilder> {
    protected UserRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    public UserRequestBuilder self() {
        return this;
    }
}
