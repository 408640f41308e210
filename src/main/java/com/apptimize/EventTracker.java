/*
 * Keeps the events recorded here in a pending list guarded by one lock, and passes each to the
 * batcher on the worker. After an upload, onUploaded queues tasks on the worker that drop the
 * posted events from pending and mark them sent in the database. A latch covers that window so
 * stop can wait for it. loadUnsent puts stored but unsent events back at the front of the list.
 * Static accessors expose the lock, the latch and helpers to the task classes.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the history events (enrollments, snapshots, sessions, tracked events and attributes), keeps those not
 * yet uploaded, hands them to the {@link EventBatcher} for storage and marks them sent once an upload took them.
 */
public class EventTracker {
    static final String TAG = EventTracker.class.getSimpleName();

    final TaskQueue env;
    private final EventBatcher batcher;
    private final AppContext database;
    private final Executor worker;
    private final Object lock = new Object();
    /**
     * Holds the latch of the latest onUploaded; it is null until the first upload.
     */
    private final AtomicReference<CountDownLatch> uploadLatch = new AtomicReference<CountDownLatch>();
    // the events recorded here, and those read back from storage as JSON
    private final List<Object> pending = new ArrayList<Object>();
    /**
     * Guarded by the same lock; removeEntries drops every element equal to one removed.
     */
    private final List<PropertyMap> entries = new ArrayList<PropertyMap>();
    final PendingCalls pendingCalls = new PendingCalls();
    /**
     * Starts at construction time and is reset to the current time by refresh; enrollment events
     * carry it.
     */
    private long sessionId = System.currentTimeMillis();

    public EventTracker(TaskQueue env, EventBatcher batcher, AppContext database, Executor worker) {
        this.env = env;
        this.batcher = batcher;
        this.database = database;
        this.worker = worker;
    }

    // Recording

    public void recordEvent(String name, EventType type, Map<String, Object> props) {
        // Builds an event named by the given name, with the properties as extras and the current
        // time.
        record(EmptyEvent.create().name(name).extras(props).startTime(System.currentTimeMillis()).build());
    }

    public void recordAttributes(String property, Map<String, Object> props) {
        // Builds the same kind of event as recordEvent, named by the property.
        record(EmptyEvent.create().name(property).extras(props).startTime(System.currentTimeMillis()).build());
    }

    public void recordEnrollment(TestRecord record) {
        // Each enrollment is tagged with the session id current at the time of recording.
        record(SessionEvent.create().sessionId(sessionId).event(record).startTime(System.currentTimeMillis()).build());
    }

    public void recordEnrollments(Set<Long> ids, List<TestRecord> records) {
        record(EventSetSnapshot.create().eventIds(ids).events(records).startTime(System.currentTimeMillis()).build());
    }

    public void recordEnrollmentSnapshot(int count, Set<Long> ids, List<TestRecord> records) {
        record(CombinedEvent.create().sampleCount(count).eventIds(ids).events(records).startTime(System.currentTimeMillis()).build());
    }

    private void record(final BaseEvent event) {
        synchronized (lock) {
            // The event is added to pending before the batcher gets it, so getPending and
            // hasPending see it at once.
            pending.add(event);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                batcher.enqueue(event);
            }
        });
    }

    public void addEntries(List<PropertyMap> added) {
        synchronized (lock) {
            entries.addAll(added);
        }
    }

    public void removeEntries(List<PropertyMap> removed) {
        synchronized (lock) {
            entries.removeAll(removed);
        }
    }

    // Upload bookkeeping

    public List getPending() {
        synchronized (lock) {
            // Returns a copy, so the upload works on a fixed list while new events keep arriving.
            return new ArrayList<Object>(pending);
        }
    }

    public boolean hasPending() {
        synchronized (lock) {
            return !pending.isEmpty();
        }
    }

    /**
     * An upload took these events: they are marked sent on the worker; {@link #stop()} waits a moment for that.
     */
    public void onUploaded(List events, HttpURLConnection connection) {
        // A new latch per upload replaces the previous one, so stop waits on the latest upload.
        CountDownLatch latch = new CountDownLatch(1);
        uploadLatch.set(latch);
        worker.execute(new PostEntriesTask(this, events, connection));
        // The release is queued on the worker after the posting task.
        worker.execute(new ReleaseLatchTask(this, latch));
    }

    void handlePostedEntries(List posted, HttpURLConnection connection) {
        synchronized (lock) {
            // Only the posted events are removed, matched by equals; events recorded during the
            // upload stay pending.
            pending.removeAll(posted);
        }
        List<JSONObject> sent = new ArrayList<JSONObject>();
        for (Object event : posted) {
            try {
                // Events read back from storage are already JSON objects. One that fails to
                // serialize is logged and skipped while the rest are still marked.
                sent.add(event instanceof BaseEvent ? ((BaseEvent) event).toJson() : (JSONObject) event);
            } catch (JSONException e) {
                AppLog.errorWithThrowable(TAG, String.valueOf(connection.getURL()), e);
            }
        }
        // When the SDK is disabled no batch is opened: the events leave pending but are not marked
        // sent in storage.
        ResultCallback batch = env.getExecutorConfig().isEnabled() ? database.getDatabase().openBatch() : null;
        if (batch != null) {
            try {
                batch.sendEvents(sent);
                // The batch is committed only when sendEvents succeeds, and it is closed either
                // way.
                batch.commit();
            } finally {
                batch.close();
            }
        }
    }

    // Lifecycle

    /** Takes the stored events that no upload took back into the pending ones. */
    void loadUnsent() {
        // The commit follows the read, and the reader is closed even when parsing fails.
        StoreReader reader = database.getDatabase().openReader();
        try {
            List<JSONObject> unsent = reader.readUnsent();
            reader.commit();
            synchronized (lock) {
                // Inserted at index 0, so events stored earlier come before those recorded in this
                // run.
                pending.addAll(0, unsent);
            }
        } catch (JSONException e) {
            AppLog.errorWithThrowable(TAG, SqlBatch.EVENTS, e);
        } finally {
            reader.close();
        }
    }

    public void start() {
        if (env.getExecutorConfig().isEnabled()) {
            // Only when enabled. takeAll empties the stored calls, and each value is replayed as a
            // user id; the call names are ignored.
            for (Map.Entry<String, Object> call : pendingCalls.takeAll().entrySet()) {
                worker.execute(new UserIdUpdateTask(this, (String) call.getValue()));
            }
        }
    }

    public void stop() {
        // Once an upload has started, the worker runs LatchWaitTask; otherwise it flushes the
        // batcher directly.
        CountDownLatch latch = uploadLatch.get();
        if (latch != null) {
            worker.execute(new LatchWaitTask(this, latch));
        } else {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    flushBatcher(EventTracker.this);
                }
            });
        }
    }

    public void setUserId(String userId) {
        worker.execute(new UserIdUpdateTask(this, userId));
    }

    // Accessors for the tasks

    static Object getLock(EventTracker manager) {
        return manager.lock;
    }

    static AtomicReference<CountDownLatch> getUploadLatch(EventTracker manager) {
        return manager.uploadLatch;
    }

    /** Writes the batched events to storage. */
    static void flushBatcher(EventTracker manager) {
        manager.batcher.flush();
    }

    /**
     * Clears both the in-memory list and the batcher's queue.
     */
    static void clearPending(EventTracker manager) {
        synchronized (manager.lock) {
            manager.pending.clear();
        }
        manager.batcher.clear();
    }

    static void setUserId(EventTracker manager, String userId) {
    }

    static void refresh(EventTracker manager) {
        // Changed under the lock the tasks share through getLock.
        synchronized (manager.lock) {
            manager.sessionId = System.currentTimeMillis();
        }
    }

    /**
     * Calls made while the SDK was disabled, by name, made again on {@link #start()}.
     */
    static final class PendingCalls {
        /**
         * Insertion-ordered by call name: a second add with the same name replaces the argument
         * but keeps the first position, so only the latest argument per name is replayed.
         */
        private final Map<String, Object> calls = new LinkedHashMap<String, Object>();

        synchronized void add(String name, Object arg) {
            calls.put(name, arg);
        }

        synchronized Map<String, Object> takeAll() {
            // Copying and clearing happen under the same monitor as add, so a concurrent add lands
            // in the next takeAll.
            Map<String, Object> taken = new LinkedHashMap<String, Object>(calls);
            calls.clear();
            return taken;
        }
    }
}
