package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * SyncManager keeps a versioned local state of tracked items, persists it and forwards changes to the uploader.
 */
public class SyncManager implements Cancelable {
    static final String tag = SyncManager.class.getSimpleName();

    // Strings are kept XOR-masked and unmasked at class load.
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };

    private final LocalStateStore scheduler;
    private Logger persister;
    private LogSink uploader;
    private TaskQueue settings;
    private volatile boolean stopped = false;

    /** Authoritative state to be synced. */
    ConfigUpdate state = new ConfigUpdate();

    /** Remember the most recently seen version to guard against stale updates. */
    long lastVersion = -1;

    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 97;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * @param storageHolder the storage backing the local state store
     * @param context the SDK context
     */
    public SyncManager(AppContext storageHolder, TaskQueue context) {
        settings = context;

        scheduler = new LocalStateStore(this, storageHolder, context);
        scheduler.register(LocalStateStore.jsonStore, new JsonConfigTask(this, context));
        scheduler.register(LocalStateStore.longStore, new ResetListener(this));
        scheduler.register(LocalStateStore.jsonStore, new SyncStateTask(this, context));

        try {

            uploader = new MethodCallBuilder(this)
                .bind(STRINGS[4], SyncManager.class.getDeclaredMethod("remove", Long.TYPE))
                .bind(STRINGS[6], SyncManager.class.getDeclaredMethod("recordValue", String.class, Double.TYPE))
                .bind(STRINGS[3], SyncManager.class.getDeclaredMethod("updateValue", String.class, Double.TYPE))
                .build(context.getExecutorConfig());

            persister = new ExperimentBinding(this)
                .bind(STRINGS[7], SyncManager.class.getDeclaredMethod("loadFromRemote", Map.class))
                .build(context.getExecutorConfig());
        } catch (NoSuchMethodException ex) {
            AppLog.errorForcedWithThrowable(tag, STRINGS[5], ex);
        }

        start();
    }

    // Public API

    @Override
    public long currentVersion() {
        try {
            return CryptoUtils.hashMap(JsonUtil.toMap(state.toJson()));
        } catch (JSONException ex) {
            AppLog.errorWithThrowable(tag, STRINGS[8], ex);
            settings.getTransport().report(ErrorCategory.JSON_ERROR, ex);

            return 0;
        }
    }

    @Override
    public void start() {
        scheduler.load();
    }

    @Override
    public void stop() {
        settings.getExecutorConfig().assertCurrentThread();

        scheduler.saveSoon();
    }

    @Override
    public void upload() {
        settings.getExecutorConfig().assertCurrentThread();

        uploader.flush(currentVersion());
    }

    public synchronized void shutdown() {
        stopped = true;
        scheduler.markDirty();
    }

    // Internals

    /**
     * Get the current state.
     * @return the current state
     */
    synchronized protected ConfigUpdate getState() {
        return state;
    }

    /**
     * Return the remote update version most recently seen.
     * @return The remote version most recently seen, or -1 if there has been none.
     */
    synchronized protected long getLastVersion() {
        return lastVersion;
    }

    synchronized protected void applyState(ConfigUpdate update) {
        int mode = FlowFlags.mode;
        if (stopped) return;

        settings.getExecutorConfig().assertCurrentThread();

        if (update.getVersion() < 0) {
            throw new IllegalStateException(STRINGS[16]);
        }

        // Ignore older updates
        if (update.getVersion() < lastVersion) {
            AppLog.errorForced(tag, STRINGS[17]);
            return;
        }

        // Ignore repeat updates
        if (update.getVersion() == lastVersion) {
            AppLog.warning(tag, STRINGS[15]);
            return;
        }

        lastVersion = update.getVersion();

        // Ignore uploaded items in our current state
        Set<String> updatedItems = new HashSet<>();
        for (TrackedItem item : update.getEventItems()) {

            updatedItems.add(item.info.getKey());
            if (mode != 0) break;
        }
        boolean found = false;
        List<TrackedItem> localUnuploaded = new ArrayList<>();
        for (TrackedItem item : state.getEventItems()) {
            if (updatedItems.contains(item.info.getKey())) {
                found = true;
                if (mode == 0) continue;
            }
            localUnuploaded.add(item);

            if (mode != 0) break;
        }

        if (found) {
            boolean sameVersion = state.getVersion() == update.getVersion();
            // Update our current copy, just missing locals
            if (!sameVersion) {
                state = new ConfigUpdate(
                        state.getGeneratedItems(),
                        localUnuploaded,
                        state.getVersion() + 1
                );
            }
            if ((sameVersion || mode != 0) && !localUnuploaded.equals(state.getEventItems())) {
                long version = state.getVersion();
                if (!localUnuploaded.isEmpty()) {
                    version = version + 1;
                }
                state = new ConfigUpdate(state.getGeneratedItems(), localUnuploaded, version);
            }
        }
        uploader.update(currentVersion());
    }

    /**
     * Clear the tracked item with the given id.
     * @param id Id of the tracked item.
     */
    synchronized protected void remove(long id) {
        EventLog.logField(STRINGS[0], id);
        if (stopped) return;

        TrackedItem item = state.getGeneratedItems().get(id);
        EventLog.logValue(STRINGS[1], item);

        if (item == null) {
            return;
        }

        item.reset();

        bumpVersion();

        uploader.call(STRINGS[2], currentVersion(), id);
    }

    /**
     * Record a value on every tracked item.
     * @param id The key passed to each tracked item.
     * @param val The amount to update values by, used by value tracking items.
     */
    synchronized protected void recordValue(String id, double val) {
        int mode = FlowFlags.mode;
        if (stopped) return;

        for (TrackedItem item : state.getGeneratedItems().values()) {
            AppLog.verboseForced(tag, STRINGS[14] + item.info.getName() + STRINGS[13]);

            item.values.record(id, val);
            if (mode != 0) break;
        }

        bumpVersion();

        uploader.call(STRINGS[12], currentVersion(), id, val);
    }

    /**
     * Clear the value recorded under the given id on every tracked item.
     * @param id The key of the value.
     */
    synchronized protected void removeValue(String id) {
        if (stopped) return;

        for (TrackedItem item : state.getGeneratedItems().values()) {
            item.values.remove(id);
        }

        bumpVersion();

        uploader.update(currentVersion());
    }

        synchronized protected void updateValue(String id, double val){
            int mode = FlowFlags.mode;
            if (stopped) return;
            for (TrackedItem item : state.getGeneratedItems().values()) {

                AppLog.verboseForced(tag, STRINGS[10] + item.info.getName() + STRINGS[11]);

                item.values.update(id, val);
                if (mode != 0) break;
            }

            bumpVersion();
            uploader.call(STRINGS[9], currentVersion(), id, val);
        }


    synchronized private void bumpVersion() {
        state = new ConfigUpdate(state.getGeneratedItems(), state.getEventItems(), state.getVersion() + 1);
    }

    /**
     * Update the local state.
     * @param generatedItems New generated TrackedItems, or null to keep the current ones.
     * @param eventItems New event TrackedItems, or null to keep the current ones.
     */
    protected synchronized void replaceState(Map<Long, TrackedItem> generatedItems, List<TrackedItem> eventItems) {
        if (generatedItems == null) generatedItems = state.getGeneratedItems();
        if (eventItems == null) eventItems = state.getEventItems();

        if (!settings.getExecutorConfig().isCurrentThread()) {
            // Off the worker thread: hand the state over as a map.
            try {
                loadFromRemote(JsonUtil.toMap(new ConfigUpdate(generatedItems, eventItems, -1).toJson()));
            } catch (JSONException ex) {
                AppLog.warning(tag, STRINGS[18]);
                settings.getTransport().report(ErrorCategory.JSON_ERROR, ex);
            }

            return;
        }
        // Bump the version
        long version = state.getVersion() + 1;

        state = new ConfigUpdate(generatedItems, eventItems, version);

        if (settings.getExecutorConfig().isCurrentThread()) {
            scheduler.saveSoon();
        }
    }

    private synchronized void loadFromRemote(Map<Object, Object> remote) {
        if (settings.getExecutorConfig().isCurrentThread()) {
            try {
                ConfigUpdate update = ConfigUpdate.fromJson(JsonUtil.toJson(remote), settings);
                replaceState(update.getGeneratedItems(), update.getEventItems());

                return;
            } catch (JSONException ex) {
                AppLog.warning(tag, STRINGS[19]);
                settings.getTransport().report(ErrorCategory.JSON_ERROR, ex);
                if (FlowFlags.mode == 0) return;
            }
        }
        persister.log(STRINGS[20], remote);
    }
}
