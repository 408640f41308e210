package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A task run on the worker after a delay; scheduling it again before it ran moves it to the new time.
 */
public class DelayedTask {
    private final SessionData worker;
    private final BaseTask task;
    private ScheduledFuture<?> pending;

    DelayedTask(SessionData worker, BaseTask task) {
        this.worker = worker;
        this.task = task;
    }

    public synchronized void schedule(long delayMs) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = worker.getExecutor().schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
