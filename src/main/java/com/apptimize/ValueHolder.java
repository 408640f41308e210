/*
 * Wraps one object and passes equality and hash code to it, so two holders are equal when their
 * values are equal.
 */
package com.apptimize;

public class ValueHolder {
    private Object value;

    private ValueHolder(final Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ValueHolder && value.equals(((ValueHolder) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
