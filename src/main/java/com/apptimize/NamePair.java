/*
 * Immutable pair of two strings, name and value, exposed as public final fields.
 */
package com.apptimize;

public class NamePair {
    public final String name, value;
    public NamePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
