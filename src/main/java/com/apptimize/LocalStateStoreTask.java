package com.apptimize;

/**
 * Saves the LocalStateStore on whatever thread runs this task.
 */
class LocalStateStoreTask extends BaseTask {
    final LocalStateStore store;

    LocalStateStoreTask(LocalStateStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        this.store.save();
    }
}
