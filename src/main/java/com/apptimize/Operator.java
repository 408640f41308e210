/*
 * Lists the operators of conditions. fromString finds a constant by a case-insensitive linear
 * scan, so "in_list" gives IN_LIST, and any name with no match gives UNKNOWN.
 */
package com.apptimize;

/**
 * The operators of targeting conditions.
 */
public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL, IS_TRUE,
    MAP_MATCHES, IN_LIST, NOT_IN_LIST, INTERSECTS, ALL, ANY, NOT, UNDETERMINED, DETERMINED,
    VALUE_MISSING, VALUE_PRESENT, HAS_KEY, NO_KEY, KNOWN_OPERATOR, UNKNOWN_OPERATOR, UNKNOWN;

    public static Operator fromString(String name) {
        for (Operator operator : values()) {
            // equalsIgnoreCase is false for null, so a null name also ends at UNKNOWN.
            if (operator.name().equalsIgnoreCase(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
