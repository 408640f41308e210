package com.apptimize;

class DeviceRequestBuilder extends BaseDeviceRequestBuilder<DeviceRequestBuilder> {
    protected DeviceRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected DeviceRequestBuilder self() {
        return this;
    }
}
