/*
 * Builder for NamedEvent that adds a name; build passes the builder to NamedEvent, which can read
 * it through nameOf.
 */
package com.apptimize;

public abstract class NamedRequestBuilder<T extends NamedRequestBuilder<T>> extends RequestBuilder<T, NamedEvent> {

    public NamedRequestBuilder(RequestConfig c) {
        super(c);
    }

    /**
     * Overrides RequestBuilder.name(String), so the value goes into this class's own field and is
     * returned by NamedRequestBuilder.nameOf, not by RequestBuilder.nameOf.
     */
    public T name(String name) {
        this.name = name;
        return self();
    }

    private String name;

    @Override
    public NamedEvent build() {
        return new NamedEvent(this);
    }

    static String nameOf(NamedRequestBuilder builder) {
        return builder.name;
    }
}
