package com.apptimize;

/**
 * The lookup for plain comparisons: a key the compared map lacks has no value.
 */
public class CompareConfig implements Lookup {
    public CompareConfig() {
    }

    @Override
    public Object getValue(String key) {
        return null;
    }
}
