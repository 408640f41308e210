/*
 * Generic builder for AuthEvent that adds a token, an EventType and a header map to the common
 * RequestBuilder settings. Each setter returns self() for chaining, and build hands the whole
 * builder to the AuthEvent constructor, which can read the values back through the package-level
 * static accessors.
 */
package com.apptimize;

import java.util.Map;

public abstract class AuthRequestBuilder<T extends AuthRequestBuilder<T>> extends RequestBuilder<T, AuthEvent> {

    public AuthRequestBuilder(RequestConfig c) {
        super(c);
    }

    public T token(String token) {
        this.token = token;
        return self();
    }

    public T authType(EventType authType) {
        this.authType = authType;
        return self();
    }

    public T headers(Map<String, Object> headers) {
        // The map is stored by reference, so later changes the caller makes to it are seen by
        // whatever reads headersOf.
        this.headers = headers;
        return self();
    }

    private String token;
    private EventType authType;
    private Map<String, Object> headers;

    @Override
    public AuthEvent build() {
        return new AuthEvent(this);
    }

    static String tokenOf(AuthRequestBuilder builder) {
        return builder.token;
    }

    static EventType authTypeOf(AuthRequestBuilder builder) {
        return builder.authType;
    }

    static Map headersOf(AuthRequestBuilder builder) {
        return builder.headers;
    }
}
