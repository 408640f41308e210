package com.apptimize;

public class UserRequestBuilder extends BaseUserRequestBuilder<UserRequestBuilder> {
    protected UserRequestBuilder(RequestConfig c) {
        super(c);
    }

    @Override
    public UserRequestBuilder self() {
        return this;
    }
}
