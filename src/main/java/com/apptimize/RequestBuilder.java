/*
 * Abstract base for all request builders. The self-type parameter T makes every setter return the
 * concrete builder, so calls chain across levels, and E is the event type build produces. It holds
 * the RequestConfig given at construction plus a name, timeout, retry delay, retry count, start
 * and end times and an extras map, all set fluently and readable by same-package code through the
 * static ...Of accessors.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends BaseEvent> implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Each concrete builder returns this; because base setters return its result, for example
     * timeout(500).metricId(3) compiles on a UserRequestBuilder.
     */
    protected abstract T self();

    public RequestBuilder(RequestConfig config) {
        this.config = config;
    }

    public RequestConfig getConfig() {
        return this.config;
    }
    private final RequestConfig config;

    public T name(String name) {
        this.name = name;
        return self();
    }

    public T timeout(long timeout) {
        this.timeoutMs = timeout;
        return self();
    }

    public T retryDelay(long retryDelay) {
        this.retryDelayMs = retryDelay;
        return self();
    }

    public T maxRetries(long maxRetries) {
        this.maxRetries = maxRetries;
        return self();
    }

    public T startTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T endTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T extras(Map<String, Object> extras) {
        this.extras = extras;
        return self();
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public abstract E build();

    /**
     * Unset long fields stay 0, and name and extras stay null; setters store values as given with
     * no range check, so a negative or zero value is kept unchanged.
     */
    private String name;
    private long timeoutMs;
    private long retryDelayMs;
    private long maxRetries;
    private long startTime;
    private long endTime;
    private Map<String, Object> extras;

    public long getMaxRetries() {
        return maxRetries;
    }

    public long getStartTime() {
        return startTime;
    }

    static RequestConfig configOf(RequestBuilder builder) {
        return builder.config;
    }

    static String nameOf(RequestBuilder builder) {
        return builder.name;
    }

    static long timeoutOf(RequestBuilder builder) {
        return builder.timeoutMs;
    }

    static long retryDelayOf(RequestBuilder builder) {
        return builder.retryDelayMs;
    }

    static long maxRetriesOf(RequestBuilder builder) {
        return builder.maxRetries;
    }

    static long startTimeOf(RequestBuilder builder) {
        return builder.startTime;
    }

    static long endTimeOf(RequestBuilder builder) {
        return builder.endTime;
    }

    static Map extrasOf(RequestBuilder builder) {
        return builder.extras;
    }
}
