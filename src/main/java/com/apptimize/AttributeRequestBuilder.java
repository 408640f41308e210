package com.apptimize;

class AttributeRequestBuilder extends BaseAttributeRequestBuilder<AttributeRequestBuilder> {
    protected AttributeRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected AttributeRequestBuilder self() {
        return this;
    }
}
