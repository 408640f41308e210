/*
 * Concrete NamedRequestBuilder whose self() returns this, so chained setters return
 * AttributeRequestBuilder and build yields a NamedEvent.
 */
package com.apptimize;

class AttributeRequestBuilder extends NamedRequestBuilder<AttributeRequestBuilder> {
    protected AttributeRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected AttributeRequestBuilder self() {
        return this;
    }
}
