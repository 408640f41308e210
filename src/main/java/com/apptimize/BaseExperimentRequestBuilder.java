/*
 * Builder for events that carry a set of event ids and a list of test records. Each setter returns
 * self() for chaining, and build() hands the whole builder to the EventSetSnapshot constructor.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class BaseExperimentRequestBuilder<T extends BaseExperimentRequestBuilder<T>> extends RequestBuilder<T, EventSetSnapshot> {

    public BaseExperimentRequestBuilder(RequestConfig c) {
        super(c);
    }

    /**
     * The set is stored as given, not copied.
     */
    public T eventIds(Set<Long> eventIds) {
        this.eventIds = eventIds;
        return self();
    }

    public T events(List<TestRecord> events) {
        this.events = events;
        return self();
    }

    Set<Long> eventIds;
    List<TestRecord> events;

    @Override
    public EventSetSnapshot build() {
        return new EventSetSnapshot(this);
    }
}
