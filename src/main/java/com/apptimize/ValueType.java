package com.apptimize;

/**
 * The kind of value a targeting operator works on.
 */
public enum ValueType {
    SCALAR, LIST, SET, MAP, GROUP, LOOKUP, INVALID
}
