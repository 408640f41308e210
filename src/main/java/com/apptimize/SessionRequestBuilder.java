/*
 * Concrete BaseSessionRequestBuilder whose self() returns this, so chained setters return
 * SessionRequestBuilder.
 */
package com.apptimize;

class SessionRequestBuilder extends BaseSessionRequestBuilder<SessionRequestBuilder> {
    protected SessionRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected SessionRequestBuilder self() {
        return this;
    }
}
