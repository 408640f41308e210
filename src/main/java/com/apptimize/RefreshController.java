package com.apptimize;

/**
 * Fires when a refresh interval of the {@link ConfigManager} has passed.
 */
class RefreshController implements Runnable {
    final ConfigManager owner;

    RefreshController(ConfigManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskRunner.execute(SyncRunner.TAG, new ClearAndRefreshTask(this));
    }
}
