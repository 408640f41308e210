package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ReleaseLatchTask extends BaseTask
{

    final SyncManager2  syncManager;
    final CountDownLatch latch;

    ReleaseLatchTask(SyncManager2 syncManager, CountDownLatch latch)
    {
        this.syncManager = syncManager;
        this.latch = latch;
    }

    @Override
    public void run()
    {
        synchronized(SyncManager2.getLock(syncManager)) {
            // release the latch while holding the lock
            latch.countDown();
        }
    }
}
