/*
 * Batches tasks for the Android main thread. post appends to a pending list that is guarded by the
 * singleton's lock, and it schedules one flush message only while none is outstanding. flush,
 * reached through ExecuteFlushTask, takes the whole batch under the lock and runs each task
 * through TaskRunner outside it. runSync builds on post and adds a latch so the calling thread
 * blocks until its task has run.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs tasks on the Android main looper. Posted tasks are queued and run together by one {@link ExecuteFlushTask}.
 */
final class MainThreadExecutor {
    static final String TAG = MainThreadExecutor.class.getSimpleName();

    private static MainThreadExecutor instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<Runnable>();
    /**
     * Set when a flush message is posted and cleared when flush takes the batch; guarded by the
     * instance lock, so a burst of posts shares one handler message.
     */
    private boolean flushScheduled = false;

    private static synchronized MainThreadExecutor get() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }
        return instance;
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    static void post(Runnable task) {
        final MainThreadExecutor executor = get();
        synchronized (executor) {
            executor.pending.add(task);
            if (!executor.flushScheduled) {
                executor.flushScheduled = true;
                executor.handler.post(new ExecuteFlushTask(executor));
            }
        }
    }

    /** Runs the task on the main thread and returns when it is done; inline when called from the main thread. */
    static void runSync(final Runnable task) {
        if (isMainThread()) {
            TaskRunner.execute(TAG, task);
            return;
        }
        // One count: the posted wrapper releases it in its finally, so the caller wakes even if
        // the task throws.
        final CountDownLatch done = new CountDownLatch(1);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting further; the posted task may
            // still run later.
            Thread.currentThread().interrupt();
        }
    }

    void flush() {
        final List<Runnable> tasks;
        synchronized (this) {
            // Copies and clears under the lock, then runs outside it, so a task that calls post
            // does not block on this lock; because flushScheduled is already false, that task goes
            // into a newly scheduled batch.
            tasks = new ArrayList<Runnable>(pending);
            pending.clear();
            flushScheduled = false;
        }
        for (Runnable task : tasks) {
            TaskRunner.execute(TAG, task);
        }
    }
}
