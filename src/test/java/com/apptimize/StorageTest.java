/*
 * Exercises the SDK's storage pieces directly: LocalStateStore saving and restoring registered
 * values, the preference tasks, SdkCache's persisted enable state, the event tracker's SQLite
 * rows, AppLog's routing into ErrorReporter, RingBuffer, and, in the last test only, a full start
 * that flags the device. A restart is modelled by building a new object over the same app storage
 * and reading back. Saving, draining and event tracking run on the SessionData executor, and the
 * tests wait for it by submitting a task and blocking on its result.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Storage (state store, preferences, remote guard, event history), error reports and the method-hook platform.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();
    // what the start builds for the stores: the worker and the SDK context around it
    private final SessionData worker = new SessionData();
    /**
     * Device info, the identity store and the worker bundled as the start would do it; every store
     * in these tests shares this one.
     */
    private final TaskQueue sdkContext = new TaskQueue(new DeviceInfo(app), new IdentityStore(app, worker), worker);

    /** One value kept by the state store. */
    private static final class Value<T> extends DataTask<T> {
        final String name;
        final boolean optional;
        T value;
        boolean restored;

        Value(String name, T value, boolean optional) {
            this.name = name;
            this.value = value;
            this.optional = optional;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOptional() {
            return optional;
        }

        @Override
        public T getResult() {
            return value;
        }

        @Override
        public void setResult(T result) {
            value = result;
            restored = true;
        }
    }

    private final AtomicInteger uploads = new AtomicInteger();
    /**
     * Counts upload() calls; one save that takes effect must make exactly one.
     */
    private final Cancelable owner = new Cancelable() {
        public long currentVersion() {
            return 0;
        }

        public void start() {
        }

        public void stop() {
        }

        public void upload() {
            uploads.incrementAndGet();
        }
    };

    /**
     * Blocks until the worker has run the call, rethrowing its exception wrapped in an
     * ExecutionException.
     */
    private <T> T onWorker(Callable<T> call) throws Exception {
        return worker.getExecutor().submit(call).get();
    }

    private void save(final LocalStateStore store) throws Exception {
        onWorker(new Callable<Void>() {
            public Void call() {
                store.save();
                return null;
            }
        });
    }

    // a new store on a new database helper: the next session reading the same app storage
    private <T> Value<T> restored(ValueCodec<T> codec, String name) {
        LocalStateStore store = new LocalStateStore(owner, new AppContext(app, "primary"), sdkContext);
        Value<T> value = new Value<T>(name, null, false);
        store.register(codec, value);
        store.load();
        return value;
    }

    @After
    public void tearDown() {
        Apptimize.core = null;
        Apptimize.apiGuard = null;
        SdkState.debuggable = false;
    }

    @Test
    public void stateStoreSurvivesRestart() throws Exception {
        LocalStateStore store = new LocalStateStore(owner, new AppContext(app, "primary"), sdkContext);
        store.register(LocalStateStore.longStore, new Value<Long>("count", 42L, false));
        store.register(LocalStateStore.jsonStore, new Value<JSONObject>("state", new JSONObject().put("a", 1), false));
        store.register(LocalStateStore.jsonArrayStore, new Value<JSONArray>("list", new JSONArray().put("x"), false));
        // saving happens on the worker only
        store.save();
        // The save made off the worker persisted nothing, so the restored count is still null.
        assertNull(restored(LocalStateStore.longStore, "count").value);
        save(store);
        assertEquals(1, uploads.get());

        assertEquals(Long.valueOf(42L), restored(LocalStateStore.longStore, "count").value);
        assertEquals(1, restored(LocalStateStore.jsonStore, "state").value.getInt("a"));
        assertEquals("x", restored(LocalStateStore.jsonArrayStore, "list").value.getString(0));
    }

    @Test
    public void stateStoreSkipsOptionalUnreadableAndDirtyValues() throws Exception {
        LocalStateStore store = new LocalStateStore(owner, new AppContext(app, "primary"), sdkContext);
        store.register(LocalStateStore.longStore, new Value<Long>("count", 42L, false));
        store.register(LocalStateStore.longStore, new Value<Long>("gone", 7L, false));
        save(store);

        // a value that doesn't read back is left alone
        Value<JSONObject> unreadable = restored(LocalStateStore.jsonStore, "count");
        // The long saved under "count" doesn't read back as JSON, so setResult is never called.
        assertFalse(unreadable.restored);
        // an optional value is removed when saved
        LocalStateStore next = new LocalStateStore(owner, new AppContext(app, "primary"), sdkContext);
        // Registered as optional, "gone" is deleted on save rather than written, so neither the 8
        // nor the earlier 7 is read back.
        next.register(LocalStateStore.longStore, new Value<Long>("gone", 8L, true));
        save(next);
        assertNull(restored(LocalStateStore.longStore, "gone").value);
        // once dirty, the store neither loads nor saves
        LocalStateStore dirty = new LocalStateStore(owner, new AppContext(app, "primary"), sdkContext);
        Value<Long> count = new Value<Long>("count", 1L, false);
        dirty.register(LocalStateStore.longStore, count);
        // Dirty before load: the count keeps 1, and the later save writes nothing, leaving the
        // stored 42.
        dirty.markDirty();
        dirty.load();
        assertFalse(count.restored);
        save(dirty);
        assertEquals(Long.valueOf(42L), restored(LocalStateStore.longStore, "count").value);
    }

    @Test
    public void preferenceTasksSurviveRestart() {
        // first writes a boolean, a string and a long through three different routes; second is a
        // separate factory reading the same shared preferences back.
        ComponentFactory first = new ComponentFactory();
        first.runTask(app, new BooleanPrefWriter(first, "flag", true));
        first.putString(app, "name", "value");
        first.runTask(app, new PrefsEditAction() {
            public void apply(android.content.SharedPreferences prefs, android.content.SharedPreferences.Editor editor) {
                editor.putLong("time", 123L);
            }
        });

        ComponentFactory second = new ComponentFactory();
        AtomicReference<Object> value = new AtomicReference<Object>();
        new ReadBooleanPrefTask(second, value, app, "flag", false).run();
        assertEquals(Boolean.TRUE, value.get());
        new ReadLongPrefTask(second, value, app, "time", 0L).run();
        assertEquals(123L, value.get());
        // A key never written yields the given default.
        new ReadStringPrefTask(second, value, app, "absent", "default").run();
        assertEquals("default", value.get());
        assertEquals("value", second.getString(app, "name", null));
    }

    @Test
    public void remoteGuardSurvivesRestart() throws Exception {
        // Built with the last flag true, the cache starts unavailable and log refuses lines until
        // a config enables it.
        SdkCache first = new SdkCache(app, sdkContext, false, true);
        assertTrue(first.isUnavailable());
        assertFalse(first.log(ApptimizeOptions.LogLevel.INFO, "tag", "not enabled"));
        // Enabling through applyConfig is persisted: a second cache over the same storage starts
        // enabled and logs.
        first.applyConfig(new JSONObject().put("", new JSONArray().put(Exceptions.getCompanyName())));
        assertTrue(first.isEnabled());

        SdkCache second = new SdkCache(app, sdkContext, false, true);
        assertTrue(second.isEnabled());
        assertFalse(second.isUnavailable());
        assertTrue(second.log(ApptimizeOptions.LogLevel.INFO, "tag", "enabled"));
        // neither primary nor per process: no cache, always enabled
        assertTrue(new SdkCache(app, sdkContext, false, false).isEnabled());
    }

    @Test
    public void eventHistoryGoesIntoSqlite() throws Exception {
        // Events go to the "secondary" database; onlyEvent opens a new helper on the same name to
        // read them.
        AppContext db = new AppContext(app, "secondary");
        EventBatcher batcher = EventBatcher.start(db, sdkContext, worker.getExecutor());
        EventTracker tracker = new EventTracker(sdkContext, batcher, db, worker.getExecutor());
        tracker.recordEvent("clicked", EventType.CUSTOM, Collections.<String, Object>singletonMap("k", 1));
        // Stopping the tracker and draining the worker make sure the row is written before it is
        // queried.
        tracker.stop();
        drain();

        String[] row = onlyEvent();
        assertEquals("clicked", new JSONObject(row[0]).getString("name"));
        assertEquals("0", row[1]);
        assertTrue(tracker.hasPending());

        // Handing the pending batch to onUploaded flips sent from 0 to 1 and leaves nothing
        // pending.
        tracker.onUploaded(tracker.getPending(), null);
        drain();
        assertEquals("1", onlyEvent()[1]);
        assertFalse(tracker.hasPending());
        batcher.stop();
    }

    /**
     * Asserts the events table holds exactly one row and returns its json and sent columns as
     * strings.
     */
    private String[] onlyEvent() {
        Cursor cursor = new AppContext(app, "secondary").getReadableDatabase()
                .rawQuery("SELECT json, sent FROM " + SqlBatch.EVENTS, null);
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new String[] {cursor.getString(0), cursor.getString(1)};
        } finally {
            cursor.close();
        }
    }

    /**
     * An empty task; its return means work queued on the worker before it has run.
     */
    private void drain() throws Exception {
        onWorker(new Callable<Void>() {
            public Void call() {
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static JSONObject lastReport() throws Exception {
        Field field = ErrorReporter.class.getDeclaredField("pendingEvents");
        field.setAccessible(true);
        List<JSONObject> events = ((RingBuffer<JSONObject>) field.get(null)).toList();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Test
    public void errorLogsReachTheErrorReporter() throws Exception {
        // a release build: only forced lines are reported, under the SDK's own tag
        SdkState.debuggable = false;
        // The forced line's report ends with the throwable's message, "boom".
        AppLog.errorForcedWithThrowable("StorageTest", "forced", new IllegalStateException("boom"));
        JSONObject forced = lastReport();
        assertTrue(forced.getJSONObject("").getString("").endsWith("boom"));
        // A plain error in a release build adds no report, so the newest is still the forced one.
        AppLog.error("StorageTest", "not forced");
        assertSame(forced, lastReport());

        // a debuggable build reports every level but the local-only lines; the (emptied) keys keep the tag
        SdkState.debuggable = true;
        // A local-only line adds no report even when debuggable.
        AppLog.errorLocal("StorageTest", "local");
        assertSame(forced, lastReport());
        AppLog.error("ErrorTag", "reported");
        assertEquals("ErrorTag", lastReport().getJSONObject("").getString(""));
    }

    @Test
    public void ringBufferKeepsTheNewestInOrder() {
        // Capacity 3: adding 4 and 5 drops 1 and 2, leaving [3, 4, 5] oldest first;
        // snapshotAndReset returns that list and empties the buffer.
        RingBuffer<Integer> buffer = new RingBuffer<Integer>(3);
        buffer.add(1);
        buffer.add(2);
        assertEquals(Arrays.asList(1, 2), buffer.toList());
        buffer.add(3);
        assertEquals(Arrays.asList(1, 2, 3), buffer.toList());
        buffer.add(4);
        buffer.add(5);
        assertEquals(Arrays.asList(3, 4, 5), buffer.toList());
        assertEquals(Arrays.asList(3, 4, 5), buffer.snapshotAndReset());
        assertTrue(buffer.toList().isEmpty());
    }

    @Test
    public void methodHooksReportTheDeviceFlaggedAtStartAndStayOff() throws Exception {
        // a debuggable build logs the reports the start makes
        Field debuggable = IdentityManager.class.getDeclaredField("debuggable");
        debuggable.setAccessible(true);
        // Forced to true only for the start, and set back to null in the finally so later reads
        // recompute it.
        debuggable.set(null, true);
        Bundle meta = new Bundle();
        meta.putString(Apptimize.APP_KEY, "test-app-key");
        app.getApplicationInfo().metaData = meta;
        try {
            ApptimizeStarter.init();
        } finally {
            debuggable.set(null, null);
        }
        boolean flagged = false;
        // Every log line is scanned: a DeviceInfo line naming DEVICE_FLAGGED must appear, and no
        // error line may carry a NoSuchMethodException.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            flagged |= item.tag.equals(DeviceInfo.TAG) && item.msg.contains(ErrorCategory.DEVICE_FLAGGED.name());
            assertFalse(item.toString(), item.type == Log.ERROR && item.throwable instanceof NoSuchMethodException);
        }
        assertTrue(flagged);
        // Once the device is flagged, SdkController reports it can't run and no primary is active,
        // while core is still built.
        assertFalse(SdkController.canRun());
        assertFalse(SdkController.isPrimaryActive());
        assertNotNull(Apptimize.core); // the rest of the SDK runs
    }
}
