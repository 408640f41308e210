package com.apptimize;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Numbers the dialogs and popup windows of each class in the order they are first seen, so that
 * two open containers of one class have different selectors.
 */
class ObjectIds {
    private final Map<Object, Integer> ids = new WeakHashMap<Object, Integer>();

    synchronized Integer lookup(Object container) {
        Integer id = ids.get(container);
        if (id == null) {
            int count = 0;
            for (Object other : ids.keySet()) {
                if (other.getClass() == container.getClass()) {
                    count++;
                }
            }
            id = count;
            ids.put(container, id);
        }
        return id;
    }
}
