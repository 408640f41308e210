/*
 * Concrete AuthRequestBuilder whose self() returns this, so chained setters return
 * SimpleConfigRequestBuilder and build yields an AuthEvent.
 */
package com.apptimize;

class SimpleConfigRequestBuilder extends AuthRequestBuilder<SimpleConfigRequestBuilder> {
    protected SimpleConfigRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected SimpleConfigRequestBuilder self() {
        return this;
    }
}
