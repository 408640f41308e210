/*
 * Buffers events in memory and writes them to the database in one batch. A PersistTask, scheduled
 * with a fixed two-second delay by start, drives the flushing. The pending list is the shared
 * state, and every method except stop first asserts it is running on the session's executor
 * thread. flush opens a batch from the provider's database, adds all pending events, commits,
 * closes, and only then clears the list. stop must come after start, because flushTask is assigned
 * only there.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventBatcher {
    private TaskQueue session;

    /**
     * Creates a batcher and schedules a PersistTask for it every two seconds.
     */
    public static EventBatcher start(AppContext provider, TaskQueue session, ScheduledExecutorService executorService) {
        final EventBatcher manager = new EventBatcher(provider, session);
        manager.flushTask =
                executorService.scheduleWithFixedDelay(new PersistTask(session, manager), 2000, 2000, TimeUnit.MILLISECONDS);
        return manager;
    }

    /**
     * Cancels the scheduled task.
     */
    public synchronized void stop() {
        // cancel(false) lets a flush that is already running finish without being interrupted;
        // events still pending are not written here.
        flushTask.cancel(false);
    }

    private EventBatcher(AppContext provider, TaskQueue session) {
        this.provider = provider;
        this.session = session;
    }

    public synchronized void enqueue(BaseEvent event) {
        session.getExecutorConfig().assertCurrentThread();
        pending.add(event);
    }

    public synchronized int pendingCount() {
        session.getExecutorConfig().assertCurrentThread();
        return pending.size();
    }

    public synchronized void flush() {
        session.getExecutorConfig().assertCurrentThread();
        if (!pending.isEmpty()) {
            // Lifts StrictMode's disk-write check for this thread only; the outer finally restores
            // the previous policy even if the batch throws.
            final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
            try {
                final ResultCallback resultCallback = provider.getDatabase().openBatch();
                try {
                    resultCallback.addEvents(pending);
                    resultCallback.commit();
                } finally {
                    // Closing in finally releases the batch even when addEvents or commit throws.
                    resultCallback.close();
                }
            } finally {
                StrictMode.setThreadPolicy(threadPolicy);
            }
            // Clearing happens only after a successful commit, so if the batch throws, the events
            // stay pending for the next flush.
            pending.clear();
        }
    }

    /**
     * Adds pending events to a batch the caller owns, without committing or clearing them; a later
     * flush writes them again unless clear is called.
     */
    public void drainTo(ResultCallback resultCallback) {
        session.getExecutorConfig().assertCurrentThread();
        if (!pending.isEmpty()) {
            resultCallback.addEvents(pending);
        }
    }

    public void clear() {
        session.getExecutorConfig().assertCurrentThread();
        pending.clear();
    }

    private ScheduledFuture<?> flushTask;
    final private List<BaseEvent> pending = new LinkedList<BaseEvent>();
    private final AppContext provider;
}
