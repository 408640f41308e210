package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The events tracked in this run, oldest first, each as a map from the event name to its arguments; targeting reads
 * them through EvalContext.
 */
class HistoryStore implements TestListener {
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

    @Override
    public void onTestUsed(long testId) {
    }

    @Override
    public synchronized void onEvent(String eventName, EventType type, Map<String, Object> args) {
        events.add(Collections.<String, Object>singletonMap(eventName, new HashMap<String, Object>(args)));
    }

    synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<Map<String, Object>>(events);
    }
}
