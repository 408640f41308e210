package com.apptimize;

/**
 * Persists the most recent remote version the {@link SyncManager} has seen.
 */
class LastVersionTask extends DataTask<Long> {
    final SyncManager syncManager;

    LastVersionTask(SyncManager syncManager) {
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
        if (result != null) {
            synchronized (syncManager) {
                syncManager.lastVersion = result;
            }
        }
    }
}
