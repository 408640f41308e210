package com.apptimize;

import android.app.Activity;

/**
 * Holds the live session back while the app is in the background and lets it connect in the foreground.
 */
class SourceListener implements ForegroundListener {
    final SyncClient client;

    private SourceListener(SyncClient client) {
        this.client = client;
    }

    SourceListener(SyncClient client, Object unused) {
        this(client);
    }

    @Override
    public void onBackground() {
        client.setReady(true);
    }

    @Override
    public void onForeground(Activity activity) {
        client.setReady(false);
    }

    @Override
    public void onResume(Activity activity) {
        client.setReady(false);
    }
}
