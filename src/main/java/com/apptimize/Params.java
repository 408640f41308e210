/*
 * Holds a name-to-converter map, stored as given without copying.
 */
package com.apptimize;

import java.util.Map;

/**
 * Converters keyed by name.
 */
public class Params {
    final Map<String, ViewConverter<?>> values;

    Params(Map<String, ViewConverter<?>> values) {
        this.values = values;
    }
}
