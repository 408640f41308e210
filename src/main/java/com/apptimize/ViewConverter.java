package com.apptimize;

/**
 * Converts the value of a view property.
 */
public interface ViewConverter<T> {
}
