/*
 * Two maps that share the same tracked keys, one holding the view state and one holding the
 * listener list; remove clears the key from both. When weak is true, both maps are WeakHashMaps,
 * so an entry goes away once nothing else holds its key strongly.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The view state and the listener list of each tracked key (activity, view or container).
 */
class TrackingCache<K> {
    private final Map<K, ViewBinder> states;
    private final Map<K, List<PropertyMap>> listeners;

    TrackingCache(boolean weak) {
        states = weak ? new WeakHashMap<K, ViewBinder>() : new HashMap<K, ViewBinder>();
        listeners = weak ? new WeakHashMap<K, List<PropertyMap>>() : new HashMap<K, List<PropertyMap>>();
    }

    ViewBinder getState(K key) {
        return states.get(key);
    }

    void putState(K key, ViewBinder state) {
        states.put(key, state);
    }

    List<PropertyMap> getListeners(K key) {
        return listeners.get(key);
    }

    void putListeners(K key, List<PropertyMap> list) {
        listeners.put(key, list);
    }

    /**
     * Returns a copy, so callers can iterate over it while entries are added or removed.
     */
    List<ViewBinder> states() {
        return new ArrayList<ViewBinder>(states.values());
    }

    List<K> keys() {
        // Keys are taken from the states map only, so a key that has listeners but no state is not
        // listed.
        return new ArrayList<K>(states.keySet());
    }

    void remove(K key) {
        states.remove(key);
        listeners.remove(key);
    }
}
