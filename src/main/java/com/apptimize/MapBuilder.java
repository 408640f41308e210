package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for building a map of string keys to converters
 */
public class MapBuilder {

    /**
     * Holder for the converters keyed by name
     */
    private Map<String, ViewConverter<?>> values;

    public MapBuilder() {
        this.values = new HashMap<String, ViewConverter<?>>();
    }

    /**
     * Add a converter for the specified key
     *
     * @param key   the key to store the converter under
     * @param value the converter
     * @return the builder, allowing further puts to be chained
     */
    public MapBuilder put(String key, ViewConverter<?> value) {
        this.values.put(key, value);
        return this;
    }

    /**
     * Create the params from the collected converters
     *
     * @return params holding the map of converters
     */
    public Params build() {
        return new Params(values);
    }
}
