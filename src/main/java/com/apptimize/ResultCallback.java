/*
 * Callback contract for setting and removing string properties and for adding events or sending
 * them as JSON objects.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface ResultCallback extends BaseCallback {
    void setProperty(final String key, final String value);

    void removeProperty(final String key);

    void addEvents(final List<BaseEvent> events);

    void sendEvents(final List<JSONObject> object);
}
