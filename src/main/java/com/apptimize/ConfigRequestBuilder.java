/*
 * Concrete config builder whose public self() returns this, so chained calls keep the
 * ConfigRequestBuilder type and build yields an EmptyEvent.
 */
package com.apptimize;

public class ConfigRequestBuilder extends BaseConfigRequestBuilder<ConfigRequestBuilder> {
    protected ConfigRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    public ConfigRequestBuilder self() {
        return this;
    }
}
