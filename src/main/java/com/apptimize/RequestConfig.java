package com.apptimize;

/**
 * The kind of a history event, given to each event builder.
 */
public enum RequestConfig {
    COMBINED,
    EMPTY,
    EVENT_SET_SNAPSHOT,
    SESSION
}
