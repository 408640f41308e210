package com.apptimize;

import java.util.Map;

/**
 * Forwards the store's test use and tracked events to the live session.
 */
class SessionListener implements TestListener {
    final SyncClient client;

    private SessionListener(SyncClient client) {
        this.client = client;
    }

    SessionListener(SyncClient client, Object unused) {
        this(client);
    }

    @Override
    public void onTestUsed(long testId) {
        client.sendTimestamp(testId);
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> args) {
        client.sendCustomEvent(name, type, args);
    }
}
