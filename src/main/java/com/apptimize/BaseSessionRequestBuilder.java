/*
 * Builder for session events. It sets a session id and one test record through chained self()
 * calls, and build() hands the builder to SessionEvent.
 */
package com.apptimize;

public abstract class BaseSessionRequestBuilder<T extends BaseSessionRequestBuilder<T>> extends RequestBuilder<T, SessionEvent> {

    public BaseSessionRequestBuilder(RequestConfig c) {
        super(c);
    }

    public T sessionId(long sessionId) {
        this.sessionId = sessionId;
        return self();
    }

    public T event(TestRecord event) {
        this.event = event;
        return self();
    }

    /**
     * Stays 0 if sessionId() is never called.
     */
    long sessionId;
    TestRecord event;

    @Override
    public SessionEvent build() {
        return new SessionEvent(this);
    }
}
