package com.apptimize;

class ResetAndRefreshTask extends BaseTask
{
    final SyncManager2 syncManager;

    ResetAndRefreshTask(SyncManager2 syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public void run() {
        SyncManager2.clearPending(syncManager);
        SyncManager2.refresh(syncManager);
    }

}
