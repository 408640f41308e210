package com.apptimize;

public abstract class BaseConfigRequestBuilder<T extends BaseConfigRequestBuilder<T>> extends RequestBuilder<T, ConfigEvent> {

    public BaseConfigRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    public ConfigEvent build() {
        return new ConfigEvent(this);
    }
}
