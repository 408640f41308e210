/*
 * Base of the history events. The constructor copies the request config, name, timeout, retry
 * settings, start and end times and extras from a RequestBuilder through its static accessors.
 * toJson writes these shared fields and then calls writeFields, so each subclass adds its own keys
 * to the same object.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A history event made by a {@link RequestBuilder}; written as JSON when stored or uploaded.
 */
public abstract class BaseEvent implements Serializable {

    private static final long serialVersionUID = 0L;

    public static int flag = 0;
    public static int debugLevel = 0;

    private final RequestConfig config;
    private final String name;
    private final long timeoutMs;
    private final long retryDelayMs;
    private final long maxRetries;
    private final long startTime;
    private final long endTime;
    private final Map extras;

    protected BaseEvent(final RequestBuilder builder) {
        config = RequestBuilder.configOf(builder);
        name = RequestBuilder.nameOf(builder);
        timeoutMs = RequestBuilder.timeoutOf(builder);
        retryDelayMs = RequestBuilder.retryDelayOf(builder);
        maxRetries = RequestBuilder.maxRetriesOf(builder);
        startTime = RequestBuilder.startTimeOf(builder);
        endTime = RequestBuilder.endTimeOf(builder);
        extras = RequestBuilder.extrasOf(builder);
    }

    public RequestConfig getConfig() {
        return config;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jo = new JSONObject();
        jo.put("type", config.name());
        // putOpt omits the name key when no name was set. The numeric fields are always written,
        // as zero if unset.
        jo.putOpt("name", name);
        jo.put("timeout", timeoutMs);
        jo.put("retryDelay", retryDelayMs);
        jo.put("maxRetries", maxRetries);
        jo.put("start", startTime);
        jo.put("end", endTime);
        if (extras != null) {
            // The extras map is wrapped as a nested JSON object and left out when null.
            jo.put("extras", new JSONObject(extras));
        }
        // Subclass fields are written last, so a subclass key with the same name as a shared one
        // replaces it.
        writeFields(jo);
        return jo;
    }

    protected abstract void writeFields(final JSONObject jo) throws JSONException;

    protected void writeIds(final JSONObject jo) throws JSONException {
    }
}
