/*
 * Builds the key-value selectors that identify a tracked activity, view or node by its kind and
 * class name, adding the owner's class name and an index only when they are given.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the selectors (PropertyMaps) of tracked activities, views, containers and view nodes.
 */
final class PropertyMapFactory {
    static final String KIND = "kind";
    static final String CLASS = "class";
    static final String OWNER = "owner";
    static final String INDEX = "index";

    private PropertyMapFactory() {
    }

    static PropertyMap create(String kind, Class<?> type, Class<?> owner) {
        return create(kind, type, owner, null);
    }

    /**
     * Owner and index are optional: a null leaves its key out of the map instead of storing null,
     * so create("view", Button.class, null) yields only kind and class.
     */
    static PropertyMap create(String kind, Class<?> type, Class<?> owner, Integer index) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(KIND, kind);
        properties.put(CLASS, type.getName());
        if (owner != null) {
            properties.put(OWNER, owner.getName());
        }
        if (index != null) {
            properties.put(INDEX, index);
        }
        return new PropertyMap(properties);
    }

    /**
     * Same as the four-argument form with no owner; note that kind and type come in swapped order
     * here.
     */
    static PropertyMap create(Class<?> type, String kind, Integer index) {
        return create(kind, type, null, index);
    }
}
