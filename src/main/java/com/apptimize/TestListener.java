package com.apptimize;

import java.util.Map;

/**
 * Told when a test's variable is used and when an event is tracked.
 */
interface TestListener {
    void onTestUsed(long testId);

    void onEvent(String eventName, EventType type, Map<String, Object> args);
}
