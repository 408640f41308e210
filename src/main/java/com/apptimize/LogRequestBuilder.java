/*
 * Builder for LogEvent that adds a log level string and a field map to the common settings; build
 * passes this builder to LogEvent, which can read them through logLevelOf and logFieldsOf.
 */
package com.apptimize;

import java.util.Map;

public abstract class LogRequestBuilder<T extends LogRequestBuilder<T>> extends RequestBuilder<T, LogEvent> {

    public LogRequestBuilder(RequestConfig c) {
        super(c);
    }

    public T logLevel(String logLevel) {
        this.logLevel = logLevel;
        return self();
    }

    public T logFields(Map<String, Object> logFields) {
        this.logFields = logFields;
        return self();
    }

    private String logLevel;
    private Map<String, Object> logFields;

    @Override
    public LogEvent build() {
        return new LogEvent(this);
    }

    static String logLevelOf(LogRequestBuilder builder) {
        return builder.logLevel;
    }

    static Map logFieldsOf(LogRequestBuilder builder) {
        return builder.logFields;
    }
}
