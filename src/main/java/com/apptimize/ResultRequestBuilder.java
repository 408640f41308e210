package com.apptimize;

class ResultRequestBuilder extends BaseResultRequestBuilder<ResultRequestBuilder> {
    protected ResultRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    protected ResultRequestBuilder self() {
        return this;
    }
}
