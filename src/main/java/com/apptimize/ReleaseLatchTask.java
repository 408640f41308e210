/*
 * Counts the latch down once while holding the tracker's lock. The count-down is therefore ordered
 * against any other code that synchronizes on that same lock object.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ReleaseLatchTask extends BaseTask
{

    final EventTracker  tracker;
    final CountDownLatch latch;

    ReleaseLatchTask(EventTracker tracker, CountDownLatch latch)
    {
        this.tracker = tracker;
        this.latch = latch;
    }

    @Override
    public void run()
    {
        synchronized(EventTracker.getLock(tracker)) {
            // release the latch while holding the lock
            latch.countDown();
        }
    }
}
