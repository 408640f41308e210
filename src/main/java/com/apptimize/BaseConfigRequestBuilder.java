/*
 * Builder base that adds no fields of its own; build wraps the common RequestBuilder settings in
 * an EmptyEvent.
 */
package com.apptimize;

public abstract class BaseConfigRequestBuilder<T extends BaseConfigRequestBuilder<T>> extends RequestBuilder<T, EmptyEvent> {

    public BaseConfigRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    public EmptyEvent build() {
        return new EmptyEvent(this);
    }
}
