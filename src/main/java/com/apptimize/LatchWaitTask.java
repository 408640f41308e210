package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchWaitTask extends BaseTask {

    final SyncManager2 syncManager;
    final CountDownLatch latch;

    LatchWaitTask(SyncManager2 syncManager, CountDownLatch latch) {
        this.syncManager = syncManager;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            SyncManager2._access$100(syncManager);
            latch.await(1, TimeUnit.SECONDS);
            SyncManager2._access$200(syncManager).compareAndSet(latch, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
