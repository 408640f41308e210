/*
 * Persists one value named "lastVersion": the getter reads the sync manager's version, and the
 * setter writes a loaded version back under the manager's lock.
 */
package com.apptimize;

/**
 * Persists the most recent remote version the {@link SyncManager} has seen.
 */
class ResetListener extends DataTask<Long> {
    final SyncManager syncManager;

    ResetListener(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public String getName() {
        return "lastVersion";
    }

    @Override
    public Long getResult() {
        return syncManager.getLastVersion();
    }

    @Override
    public void setResult(Long result) {
        // A null result leaves the current version unchanged.
        if (result != null) {
            synchronized (syncManager) {
                syncManager.lastVersion = result;
            }
        }
    }
}
