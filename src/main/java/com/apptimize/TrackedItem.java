package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked result of the metric value store: what it tracks ({@link #info}) and the values recorded
 * for it since it was last uploaded ({@link #values}).
 */
class TrackedItem {
    final Info info;
    final Values values;

    TrackedItem(String key, String name) {
        this(new Info(key, name), new Values());
    }

    private TrackedItem(Info info, Values values) {
        this.info = info;
        this.values = values;
    }

    /**
     * Forgets the recorded values.
     */
    void reset() {
        values.clear();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("key", info.getKey());
        json.put("name", info.getName());
        json.put("values", new JSONObject(values.snapshot()));
        return json;
    }

    static TrackedItem fromJson(JSONObject json) throws JSONException {
        TrackedItem item = new TrackedItem(json.getString("key"), json.getString("name"));
        JSONObject stored = json.getJSONObject("values");
        Iterator<String> keys = stored.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            item.values.update(key, stored.getDouble(key));
        }
        return item;
    }

    static final class Info {
        private final String key;
        private final String name;

        Info(String key, String name) {
            this.key = key;
            this.name = name;
        }

        String getKey() {
            return key;
        }

        String getName() {
            return name;
        }
    }

    static final class Values {
        private final Map<String, Double> values = new HashMap<String, Double>();

        /**
         * Adds the value to the one recorded under the id.
         */
        synchronized void record(String id, double value) {
            Double current = values.get(id);
            values.put(id, current == null ? value : current + value);
        }

        /**
         * Replaces the value recorded under the id.
         */
        synchronized void update(String id, double value) {
            values.put(id, value);
        }

        synchronized void remove(String id) {
            values.remove(id);
        }

        synchronized Map<String, Double> snapshot() {
            return new HashMap<String, Double>(values);
        }

        synchronized void clear() {
            values.clear();
        }
    }
}
