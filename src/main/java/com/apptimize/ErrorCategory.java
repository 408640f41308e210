package com.apptimize;

/**
 * The kinds of diagnostic the SDK reports through {@link DeviceInfo}.
 */
enum ErrorCategory {
    CLASS_NOT_FOUND,
    CRASH,
    DEBUG_CERTIFICATE,
    DEVICE_FLAGGED,
    ENABLE_BLOCKED,
    JSON_ERROR,
    PROPERTY_ID_MISMATCH,
    SESSION_LOG,
    STATE_STORE,
    VARIABLE_MISMATCH
}
