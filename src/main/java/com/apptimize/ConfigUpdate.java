/*
 * Holds the tracked results to sync: items generated for tests keyed by a long id, a list of event
 * items, and a version number. toJson writes them as an object keyed by the id's decimal string,
 * an array and a long; fromJson reads that shape back, parsing each key with Long.valueOf. The
 * collections are kept as passed, not copied, so the caller and this object share them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracked results to sync: the items generated for tests, the event items, and the version of this state.
 */
public class ConfigUpdate {
    private static final String GENERATED_KEY = "generated";
    private static final String EVENTS_KEY = "events";
    private static final String VERSION_KEY = "version";

    private final Map<Long, TrackedItem> generatedItems;
    private final List<TrackedItem> eventItems;
    private final long version;

    public ConfigUpdate() {
        // An empty state: no items and version 0.
        this(new HashMap<Long, TrackedItem>(), new ArrayList<TrackedItem>(), 0);
    }

    public ConfigUpdate(Map<Long, TrackedItem> generatedItems, List<TrackedItem> eventItems, long version) {
        this.generatedItems = generatedItems;
        this.eventItems = eventItems;
        this.version = version;
    }

    public Map<Long, TrackedItem> getGeneratedItems() {
        return generatedItems;
    }

    public List<TrackedItem> getEventItems() {
        return eventItems;
    }

    public long getVersion() {
        return version;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject generated = new JSONObject();
        for (Map.Entry<Long, TrackedItem> entry : generatedItems.entrySet()) {
            // JSON object keys must be strings, so an id of 42 is written under "42" and fromJson
            // turns it back into 42L.
            generated.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray events = new JSONArray();
        for (TrackedItem item : eventItems) {
            events.put(item.toJson());
        }
        JSONObject json = new JSONObject();
        json.put(GENERATED_KEY, generated);
        json.put(EVENTS_KEY, events);
        json.put(VERSION_KEY, version);
        return json;
    }

    public static ConfigUpdate fromJson(JSONObject json, TaskQueue sdkContext) throws JSONException {
        Map<Long, TrackedItem> generatedItems = new HashMap<Long, TrackedItem>();
        // getJSONObject, getJSONArray and getLong throw JSONException when a key is missing or of
        // the wrong type, so an incomplete state fails as a whole instead of loading in part; a
        // key that is not a decimal number makes Long.valueOf throw NumberFormatException instead.
        JSONObject generated = json.getJSONObject(GENERATED_KEY);
        for (Iterator<String> keys = generated.keys(); keys.hasNext(); ) {
            String key = keys.next();
            generatedItems.put(Long.valueOf(key), TrackedItem.fromJson(generated.getJSONObject(key)));
        }
        List<TrackedItem> eventItems = new ArrayList<TrackedItem>();
        JSONArray events = json.getJSONArray(EVENTS_KEY);
        for (int i = 0; i < events.length(); i++) {
            eventItems.add(TrackedItem.fromJson(events.getJSONObject(i)));
        }
        return new ConfigUpdate(generatedItems, eventItems, json.getLong(VERSION_KEY));
    }
}
