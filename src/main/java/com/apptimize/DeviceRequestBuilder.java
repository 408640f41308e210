/*
 * Concrete LogRequestBuilder whose self() returns this, so chained setters return
 * DeviceRequestBuilder and build yields a LogEvent.
 */
package com.apptimize;

class DeviceRequestBuilder extends LogRequestBuilder<DeviceRequestBuilder> {
    protected DeviceRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected DeviceRequestBuilder self() {
        return this;
    }
}
