package com.apptimize;

/**
 * The groups the user's attributes are kept in.
 */
public enum AttributeGroup {
    USER,
    CUSTOM,
    APP_RELEASE,
    PARTICIPATION,
    PROFILE,
    SESSION,
    HISTORY,
    IDENTITY
}
