package com.apptimize;

/**
 * Supplies the value of a key that a compared map lacks.
 */
public interface Lookup {
    Object getValue(String key);
}
