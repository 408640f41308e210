/*
 * Builder for CombinedEvent that adds a sample count, a set of event ids and a list of TestRecord
 * entries to the common settings. Setters chain through self(), and build passes the builder to
 * CombinedEvent, which can read the fields through the static accessors.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class EventRequestBuilder<T extends EventRequestBuilder<T>> extends RequestBuilder<T, CombinedEvent> {

    public EventRequestBuilder(RequestConfig c) {
        super(c);
    }

    public T sampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
        return self();
    }

    public T eventIds(Set<Long> eventIds) {
        this.eventIds = eventIds;
        return self();
    }

    public T events(List<TestRecord> events) {
        this.eventList = events;
        return self();
    }

    /**
     * Stays 0 when sampleCount is never called; eventIds and eventList stay null until set, and
     * are then kept by reference.
     */
    private int sampleCount;

    private Set<Long> eventIds;

    private List<TestRecord> eventList;

    @Override
    public CombinedEvent build() {
        return new CombinedEvent(this);
    }

    static int sampleCountOf(EventRequestBuilder builder) {
        return builder.sampleCount;
    }

    static Set eventIdsOf(EventRequestBuilder builder) {
        return builder.eventIds;
    }

    static List eventListOf(EventRequestBuilder builder) {
        return builder.eventList;
    }
}
