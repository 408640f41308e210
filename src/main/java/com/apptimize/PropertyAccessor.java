package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view (or other object) of class V, with the setter that changes it.
 */
interface PropertyAccessor<T, V> {
    Class<V> getValueClass();

    Method getSetter() throws NoSuchMethodException;

    void setValue(V obj, T val);

    T getValue(V obj);
}
