package com.apptimize;

/**
 * Error report: a value of the local state store could not be turned into its stored form.
 */
class StoreErrorReport {
    final LocalStateStore store;
    final PendingWrite<?> pendingWrite;
    final Exception error;

    StoreErrorReport(LocalStateStore store, PendingWrite<?> pendingWrite, Exception error) {
        this.store = store;
        this.pendingWrite = pendingWrite;
        this.error = error;
    }

    @Override
    public String toString() {
        return pendingWrite.task.getName() + " " + error;
    }
}
