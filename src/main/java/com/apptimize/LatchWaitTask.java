/*
 * Flushes the tracker's batcher, waits up to one second on an upload latch, and then removes that
 * latch from the tracker if it is still the current one.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchWaitTask extends BaseTask {

    final EventTracker tracker;
    final CountDownLatch latch;

    LatchWaitTask(EventTracker tracker, CountDownLatch latch) {
        this.tracker = tracker;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            // The batcher is flushed before the wait, so the wait starts only after pending events
            // have been handed on.
            EventTracker.flushBatcher(tracker);
            latch.await(1, TimeUnit.SECONDS);
            // This also runs after a timeout, because the await result is ignored; compareAndSet
            // leaves a newer latch installed since then untouched.
            EventTracker.getUploadLatch(tracker).compareAndSet(latch, null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the latch is not cleared on this path.
            Thread.currentThread().interrupt();
        }
    }
}
