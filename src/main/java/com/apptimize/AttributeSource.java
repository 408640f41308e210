/*
 * Keeps the user's attributes as one map per AttributeGroup. Every method is synchronized on the
 * instance, so merges and reads from different threads do not interleave. Readers get new maps
 * rather than the stored ones, so later merges do not show through them; the values themselves are
 * shared.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's attributes, per group. CUSTOM attributes are kept apart from the others.
 */
class AttributeSource {
    /**
     * A group has no entry until its first merge, and loses it again on reset.
     */
    private final Map<AttributeGroup, Map<String, Object>> groups = new EnumMap<AttributeGroup, Map<String, Object>>(AttributeGroup.class);

    // Puts the values into the group (a null value removes its key); true if anything changed.
    synchronized boolean merge(AttributeGroup group, Map<String, Object> values) {
        Map<String, Object> current = groups.get(group);
        if (current == null) {
            current = new HashMap<String, Object>();
            groups.put(group, current);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                // Removing a key that is absent counts as no change.
                changed |= current.containsKey(entry.getKey());
                current.remove(entry.getKey());
            } else {
                // put returns the previous value. An equal value is no change: if key a holds 1,
                // merging a=1 gives false and a=2 gives true. A new key compares against null, so
                // it counts as a change.
                changed |= !entry.getValue().equals(current.put(entry.getKey(), entry.getValue()));
            }
        }
        return changed;
    }

    synchronized void reset(AttributeGroup group) {
        groups.remove(group);
    }

    synchronized Object get(AttributeGroup group, String key) {
        Map<String, Object> values = groups.get(group);
        return values == null ? null : values.get(key);
    }

    synchronized Map<String, Object> getGroup(AttributeGroup group) {
        Map<String, Object> values = groups.get(group);
        // A group never merged, or reset, yields the shared empty map. Otherwise the caller gets a
        // read-only copy.
        return values == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    // every group's attributes but the CUSTOM ones
    synchronized Map<String, Object> getAttributes() {
        Map<String, Object> result = new HashMap<String, Object>();
        // EnumMap iterates in enum order and putAll overwrites, so a key found in several groups
        // takes the value of the last one. For example, a key in both USER and IDENTITY ends with
        // the IDENTITY value.
        for (Map.Entry<AttributeGroup, Map<String, Object>> entry : groups.entrySet()) {
            if (entry.getKey() != AttributeGroup.CUSTOM) {
                result.putAll(entry.getValue());
            }
        }
        return result;
    }

    synchronized Map<String, Object> getUserAttributes() {
        return new HashMap<String, Object>(getGroup(AttributeGroup.USER));
    }

    synchronized Map<String, Object> getCustomAttributes() {
        return new HashMap<String, Object>(getGroup(AttributeGroup.CUSTOM));
    }

    synchronized Map<String, Object> getAttributesFor(AttributeKey key) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Groups are merged in the key's order, so a later group overrides an earlier one. CUSTOM
        // is included here if the key names it.
        for (AttributeGroup group : key.groups) {
            result.putAll(getGroup(group));
        }
        return result;
    }
}
