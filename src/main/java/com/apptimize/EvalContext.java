/*
 * Carries the inputs of condition evaluation. The constructor stores the given maps and lists by
 * reference, and the getters return them as they are. getMetadata returns the context itself and
 * getUrlTemplates returns the details map, so both lead to the same data. forSequence gives a copy
 * that shares every collection and differs only in its object id.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting conditions are evaluated against: the user's attributes and the state around them.
 */
public class EvalContext {
    /**
     * Named lookup but typed as AppPreferences; getLookup returns it unchanged.
     */
    private final AppPreferences lookup;
    private final Map<String, Object> attributes;
    private final Map<String, Object> customAttributes;
    private final Map<String, Boolean> featureFlags;
    private final List<Map<String, Object>> events;
    private final Map<String, Set<String>> categories;
    private final Map<String, Object> details;
    private final int objectId;

    public EvalContext(AppPreferences lookup, Map<String, Object> attributes, Map<String, Object> customAttributes,
                       Map<String, Boolean> featureFlags, List<Map<String, Object>> events,
                       Map<String, Set<String>> categories, Map<String, Object> details, int objectId) {
        this.lookup = lookup;
        this.attributes = attributes;
        this.customAttributes = customAttributes;
        this.featureFlags = featureFlags;
        this.events = events;
        this.categories = categories;
        this.details = details;
        this.objectId = objectId;
    }

    public AppPreferences getLookup() {
        return lookup;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    Map<String, Object> getDetails() {
        return details;
    }

    /** The metadata the URL templates of attribute conditions come from. */
    public EvalContext getMetadata() {
        // Returns this object rather than a separate metadata object, so callers reach the details
        // through getUrlTemplates.
        return this;
    }

    public Map<String, Object> getUrlTemplates() {
        // The same map getDetails returns.
        return details;
    }

    public int getObjectId() {
        return objectId;
    }

    public EvalContext forSequence(int sequenceNumber) {
        // Only the object id changes: forSequence(7).getObjectId() is 7, while events, categories
        // and the other maps are the same instances.
        return new EvalContext(lookup, attributes, customAttributes, featureFlags, events, categories, details, sequenceNumber);
    }
}
