package com.apptimize;

public abstract class NamedRequestBuilder<T extends NamedRequestBuilder<T>> extends RequestBuilder<T, NamedEvent> {

    public NamedRequestBuilder(RequestConfig c) {
        super(c);
    }

    public T name3(String name) {
        this.name2 = name;
        return self();
    }

    private String name2;

    @Override
    public NamedEvent build() {
        return new NamedEvent(this);
    }

    static String name2Of(NamedRequestBuilder builder) {
        return builder.name2;
    }
}
