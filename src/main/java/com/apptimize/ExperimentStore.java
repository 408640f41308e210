/*
 * Evaluates experiments for one user and tracks what that user does. Attribute groups are merged
 * into an AttributeSource, and each run hands them to an ExperimentProcessor together with the
 * enabled IDs and a freshly built EvalContext. The resulting ExperimentConfig then answers
 * variable lookups, drives enrollment and feeds the listeners. Tracking calls record values in a
 * SyncManager and events in an EventTracker, then ask the EventDispatcher to schedule a dispatch.
 * Most methods lock on the instance and return early once the volatile shutdown flag is set.
 * Enrollment, run and processed listeners are copied under the lock and then called on the UI
 * thread through IdentityManager.runOnUiThread.
 */
package com.apptimize;

import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentStore {
    /**
     * Log tag passed to the AppLog calls in this class.
     */
    static final String TAG = ExperimentStore.class.getSimpleName();

    private final String apiKey;
    private String userId;
    /**
     * Taken from the TaskQueue's scheduler in the constructor; persistUserIdentity reads its
     * identity when it rewrites the stored tree.
     */
    private final IdentityStore session;
    final EventDispatcher dispatcher;
    private final Context context;
    private final boolean externalHookEnabled;
    private final TreeStorage treeStore;
    private final ExperimentProcessor processor;
    /**
     * Volatile so that early checks made without the lock (enrollTest, the tracking methods,
     * getVariable) see a shutdown() done on another thread; nothing here sets it back to false.
     */
    volatile boolean shutdown = false;
    /**
     * Supplies the scheduler, the executor config that adjustPendingCount checks, and the argument
     * to IdentityManager.getStoredId.
     */
    private TaskQueue deviceConfig;
    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Wraps SdkExecutors.serial; recordEventAsync queues work here so the caller's thread does not
     * take the store lock.
     */
    private final AsyncTaskRunner backgroundExecutor;

    /**
     * Bound to adjustPendingCount in the constructor; it stays null if the reflective method
     * lookup fails.
     */
    private Logger diagnostics;
    /**
     * Running total changed only by adjustPendingCount; when it reaches exactly zero, the
     * processor's pending work runs.
     */
    private int pendingCount = 0;

    final EventTracker tracker;
    private final HistoryStore historyStore;
    final SyncManager metricsRecorder;
    private final AttributeSource attributes;
    private final FeatureFlagStore featureFlags;
    private final CategoryStore categories;
    private final EnrollmentCache enrollmentCache;
    final boolean trackingEnabled;

    /**
     * Copy-on-write lists can be iterated without the lock while other threads add listeners, as
     * notifyTestIdListeners does after getVariable leaves its synchronized block.
     */
    List<ExperimentListener> experimentListeners = new CopyOnWriteArrayList<>();

    private List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();
    private List<TestListener> testListeners = new CopyOnWriteArrayList<>();
    /**
     * IDs already reported in the current round. Set.add returning false is how activateTest and
     * enrollTest spot a repeat, and refreshEnrollments clears the set to start a new round.
     */
    private final Set<Long> reportedIds = new HashSet<>();
    /**
     * Seeded from the stored tree, or empty when there is none. It is changed by the add, remove
     * and clear methods, passed by reference to every processor run, and written back by
     * persistEnabledIds.
     */
    private final Set<Long> enabledIds;
    private final AppPreferences settings;

    /**
     * Wires the collaborators, looks up the optional external hooks, binds diagnostics and builds
     * the processor, then runs a first evaluation. The processor must exist before
     * dispatcher.attach and setProcessCallback, and enabledIds must be set before
     * processExperiments hands it on.
     */
    public ExperimentStore(TreeStorage treeStore,
                           EventTracker tracker,
                           HistoryStore historyStore,
                           SyncManager metricsRecorder,
                           AttributeSource attributes,
                           FeatureFlagStore featureFlags,
                           CategoryStore categories,
                           EnrollmentCache enrollmentCache,
                           Apptimize.OnExperimentRunListener experimentRunListener,
                           Apptimize.OnTestRunListener testRunListener,
                           Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                           List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
                           AppPreferences settings,
                           String sdkPrefix,
                           String apiKey,
                           String userId,
                           Map<String, Object> attributesSnapshot,
                           Map<String, Object> customSnapshot,
                           AppContext calculatorContext,
                           AppContext eventContext,
                           CallbackHandler callbackHandler,
                           EventDispatcher dispatcher, Context context, TaskQueue deviceConfig, PlatformInfo platformInfo,
                           boolean trackingEnabled, boolean externalHookEnabled) {
        this.session = deviceConfig.getScheduler();
        this.treeStore = treeStore;
        this.tracker = tracker;
        this.historyStore = historyStore;
        this.metricsRecorder = metricsRecorder;
        this.attributes = attributes;
        this.featureFlags = featureFlags;
        this.categories = categories;
        this.enrollmentCache = enrollmentCache;
        this.settings = settings;
        this.apiKey = apiKey;
        this.userId = userId;
        this.dispatcher = dispatcher;
        this.context = context;
        this.deviceConfig = deviceConfig;

        this.experimentRunListener = experimentRunListener;
        // A null list is accepted; otherwise its listeners are added to this store's own
        // copy-on-write list.
        if (experimentsProcessedListeners != null) {
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);
        }
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.trackingEnabled = trackingEnabled;
        this.platformInfo = platformInfo;
        this.externalHookEnabled = externalHookEnabled;

        this.backgroundExecutor = new AsyncTaskRunner(SdkExecutors.serial);

        // Runs before the processor is built; it only fills the two hook Method fields.
        initExternalHooks();

        try {
            // ExperimentBinding is given the Method object for adjustPendingCount, found by its
            // Integer parameter type.
            this.diagnostics = new ExperimentBinding(this).bind(STRINGS[0], ExperimentStore.class.getDeclaredMethod("adjustPendingCount", Integer.class))
                    .build(deviceConfig.getExecutorConfig());
        } catch (NoSuchMethodException e) {
            // On failure the error is logged and construction goes on with diagnostics left null.
            AppLog.errorForcedWithThrowable(TAG, STRINGS[2], e);
        }

        this.categories.setListener(new ConfigListener(this));

        // Raw list, because the three providers have different types; they reach the processor in
        // this order.
        List configProviders = new ArrayList<>();
        configProviders.add(new ConfigProvider(platformInfo));
        configProviders.add(this.categories.getConfigProvider());
        configProviders.add(callbackHandler);

        this.processor = new ExperimentProcessor(this.treeStore, calculatorContext, eventContext, configProviders, this, platformInfo, featureFlags, apiKey, userId, sdkPrefix, deviceConfig, this.categories.getSnapshot());

        this.dispatcher.attach(this);
        this.processor.setProcessCallback(new ProcessCallback(this));

        // The stored tree, not the processor, supplies the initial enabled IDs.
        ExperimentTree currentTree = treeStore.getTree();
        if (currentTree != null) {
            this.enabledIds = currentTree.getEnabledIds();
            AppLog.infoForced(TAG, STRINGS[1] + enabledIds.toString());
        } else {
            this.enabledIds = new HashSet<Long>();
        }

        // Runs last, once every field that processing reads is set, using the caller's attribute
        // snapshots.
        processExperiments(attributesSnapshot, customSnapshot);
    }

    /**
     * ExperimentConfig.diff compares the two configs and reports through a StateDiffCallback bound
     * to this store; updateUserId passes null as the current side.
     */
    void notifyTestChanges(ExperimentConfig current, ExperimentConfig updated) {
        ExperimentConfig.diff(current, updated, new StateDiffCallback(this));
    }

    /**
     * Sends a CUSTOMER_USER_ID_CHANGED unenrollment notice for each test the config returns for
     * its keys. A null config means nothing has been processed yet, so nothing is sent.
     */
    private void unenrollAll(ExperimentConfig config) {
        if (config == null) {
            return;
        }
        for (TestDefinition test : config.getTests(config.getKeys())) {
            notifyUnenrolled(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Default entry point; it runs processing with a NoOpTask as the completion callback.
     */
    synchronized void processExperiments(Map<String, Object> attributes, Map<String, Object> custom) {
        processExperimentsWithCallback(attributes, custom, new NoOpTask(this));
    }

    private synchronized void processExperimentsWithCallback(Map<String, Object> attributes, Map<String, Object> custom, BaseTask callback) {
        // The non-short-circuit | makes sure the CUSTOM map is merged even when the USER merge
        // already reported a change. For example, USER true and CUSTOM false gives true, and both
        // maps are merged.
        boolean containsExperimentAttribute = this.attributes.merge(AttributeGroup.USER, attributes) | this.attributes.merge(AttributeGroup.CUSTOM, custom);
        // The ConfigUpdate read here is the same object handed to AttributesUpdateTask, so the
        // follow-up sees the recorder state from the start of this run.
        final ConfigUpdate rpConfigUpdate = metricsRecorder.getState();
        processor.process(rpConfigUpdate, enabledIds, buildSnapshot(), new AttributesUpdateTask(this, containsExperimentAttribute, rpConfigUpdate, callback));
    }

    /**
     * Takes the same flag and ConfigUpdate pair that processExperimentsWithCallback gives
     * AttributesUpdateTask. It refreshes the enrollment cache from the current config and
     * re-records enrollments when an attribute merge reported a change. It then dispatches when
     * the update is newer than the recorder's last version or events are pending.
     */
    synchronized void handleRefresh(boolean containsExperimentAttribute, ConfigUpdate results) {
        AppLog.debug(TAG, STRINGS[8]);
        ExperimentConfig newConfig = getCurrentConfig();
        if (newConfig != null) {
            enrollmentCache.update(newConfig);
        }
        if (containsExperimentAttribute) {
            // One TestRecord per enrolled ID, in the set's iteration order, sent with the enrolled
            // set itself.
            List<TestRecord> testRecords = new LinkedList<>();
            for (long id : getEnrolledIds()) {
                testRecords.add(buildTestRecord(id));
            }
            tracker.recordEnrollments(getEnrolledIds(), testRecords);
        }
        // For example, version 5 against a last version of 4 dispatches; equal versions dispatch
        // only if the tracker has pending events.
        if (results.getVersion() > metricsRecorder.getLastVersion() || tracker.hasPending()) {
            dispatcher.dispatch();
        }
    }

    /**
     * Synchronous path: runs processEvent with the current recorder state, the enabled IDs and a
     * fresh snapshot, and passes no callback.
     */
    synchronized void recordEvent(ExperimentMetadata metaData, String urlHash, String etag, boolean force) {
        if (shutdown) {
            return;
        }

        processor.processEvent(metaData, urlHash, etag, force, metricsRecorder.getState(), enabledIds, buildSnapshot(), null);
    }

    /**
     * Not synchronized; a ConfigRefreshTask with the same four arguments is queued on the
     * background executor.
     */
    void recordEventAsync(ExperimentMetadata metaData, String urlHash, String etag, boolean force) {
        backgroundExecutor.execute(new ConfigRefreshTask(this, metaData, urlHash, etag, force));
    }

    /**
     * Like recordEvent, but with no force flag and with the caller's callback passed through.
     */
    public synchronized void recordEventWithCallback(ExperimentMetadata metaData, String urlHash, String etag, BaseTask callback) {
        if (shutdown) {
            return;
        }
        processor.processEventWithCallback(metaData, urlHash, etag, metricsRecorder.getState(), enabledIds, buildSnapshot(), callback);
    }

    public synchronized void submitEvent(ExperimentMetadata metaData) {
        if (shutdown) {
            return;
        }

        processor.submit(metaData);
    }

    public synchronized void flush() {
        if (shutdown) {
            return;
        }

        processor.flush();
    }

    /**
     * Starts a new reporting round. Clearing reportedIds lets activateTest and enrollTest record
     * each test again. The round then snapshots the enrollments, refreshes the cache, replaces the
     * recorder state, merges app-release attributes and finally schedules dispatch, refresh and
     * the processed notice.
     */
    synchronized void refreshEnrollments(boolean remove, ConfigUpdate rpConfigUpdate) {
        this.reportedIds.clear();

        List<TestRecord> enrollments = new LinkedList<>();
        for (long id : getEnrolledIds()) {
            enrollments.add(buildTestRecord(id));
        }

        if (remove) {
            // With remove set, the snapshot carries a weight of -1 in place of the tree's weight.
            tracker.recordEnrollmentSnapshot(-1, getEnrolledIds(), enrollments);
        } else {
            // Precondition: the processor must have a current tree when remove is false, because
            // its weight is read directly.
            int weight = getCurrentState().getConfig().getWeight();
            tracker.recordEnrollmentSnapshot(weight, getEnrolledIds(), enrollments);
        }

        enrollmentCache.update(getCurrentConfig());

        metricsRecorder.replaceState(rpConfigUpdate.getGeneratedItems(), rpConfigUpdate.getEventItems());

        Map<String, Object> appRelease;
        try {
            // A RuntimeException from reading settings is logged and replaced by an empty map, so
            // the rest of the refresh still runs.
            appRelease = settings.read();
        } catch (RuntimeException ex) {
            AppLog.errorWithThrowable(TAG, STRINGS[16], ex);
            appRelease = new HashMap<>();
        }

        // Enrollments are recorded again only when the merge reports that the APP_RELEASE group
        // changed.
        if (attributes.merge(AttributeGroup.APP_RELEASE, appRelease)) {
            tracker.recordEnrollments(getEnrolledIds(), enrollments);
        }

        // Dispatch, refresh scheduling and the processed notice come after all state and
        // attributes are updated.
        dispatcher.scheduleDispatch();

        scheduleRefresh();

        notifyExperimentsProcessed();
    }

    final synchronized void scheduleRefresh() {
        // Submits a ListenerRegistrationTask to the shared background executor and returns without
        // waiting.
        SdkExecutors.background.submit(new ListenerRegistrationTask(this));
    }

    /**
     * Copies the listener list under the lock, then posts a single ExperimentsProcessedNotifyTask
     * holding that copy, so later add or remove calls do not change who gets this notice.
     */
    final void notifyExperimentsProcessed() {
        List<Apptimize.OnExperimentsProcessedListener> copy;
        synchronized (this) {
            copy = new LinkedList<>(experimentsProcessedListeners);
        }

        IdentityManager.runOnUiThread(new ExperimentsProcessedNotifyTask(this, copy));
    }

    /**
     * The listener is read under the lock, but the test info is built and the notice posted
     * outside it; when no enrollment listener is set, nothing is built or posted.
     */
    void notifyUnenrolled(final TestDefinition test, final Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            listener = this.enrollmentListener;
        }

        if (listener != null) {
            final ApptimizeTestInfo testInfo = toTestInfo(test);
            IdentityManager.runOnUiThread(new UnenrollNotifyTask(this, listener, testInfo, reason));
        }
    }

    /**
     * Enrollment counterpart of notifyUnenrolled, with the same locking and the same rule for a
     * missing listener.
     */
    void notifyEnrolled(final TestDefinition test) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            listener = this.enrollmentListener;
        }

        if (listener != null) {
            final ApptimizeTestInfo testInfo = toTestInfo(test);
            IdentityManager.runOnUiThread(new TestEnrollmentNotifier(this, listener, testInfo));
        }
    }

    /**
     * Gathers settings, attributes, custom attributes, flags, buffered events, categories,
     * platform details and the current tree's weight into an EvalContext. With no current tree the
     * weight is 0.
     */
    final synchronized EvalContext buildSnapshot() {
        int currentVersion = 0;
        if (getCurrentState() != null) {
            currentVersion = getCurrentState().getConfig().getWeight();
        }
        return new EvalContext(this.settings, getAttributeMap(), getCustomAttributes(), getFeatureFlags(), getBufferedEvents(), getCategories(), this.platformInfo.getDetails(), currentVersion);
    }

    /**
     * Each change to the enabled IDs re-runs processing with empty attribute maps, so only the ID
     * set differs from the last run, and then saves the set into the stored tree.
     */
    public synchronized void addEnabledId(Long id) {
        if (shutdown) {
            return;
        }
        this.enabledIds.add(id);
        processExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistEnabledIds();
    }

    public synchronized void removeEnabledId(Long id) {
        if (shutdown) {
            return;
        }
        this.enabledIds.remove(id);
        processExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistEnabledIds();
    }

    public synchronized void clearEnabledIds() {
        if (shutdown) {
            return;
        }
        this.enabledIds.clear();
        processExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistEnabledIds();
    }

    public synchronized void addExperimentListener(ExperimentListener listener) {
        experimentListeners.add(listener);
    }

    public synchronized void addTestListener(TestListener listener) {
        testListeners.add(listener);
    }

    /**
     * Saves enabledIds into a copy of the stored tree made with copyWith. With no stored tree it
     * logs and returns, and the IDs then live only in memory.
     */
    public synchronized void persistEnabledIds() {
        if (shutdown) {
            return;
        }
        ExperimentTree currentTree = treeStore.getTree();
        if (currentTree == null) {
            AppLog.error(TAG, STRINGS[5]);
            return;
        }
        ExperimentTree newTree = currentTree.copyWith(enabledIds);
        treeStore.saveTree(newTree);
    }

    /**
     * Same copy-and-save pattern, storing the identity held by the session taken in the
     * constructor.
     */
    public synchronized void persistUserIdentity() {
        if (shutdown) {
            return;
        }
        ExperimentTree currentTree = treeStore.getTree();
        if (currentTree == null) {
            AppLog.error(TAG, STRINGS[7]);
            return;
        }
        ExperimentTree newTree = currentTree.copyWith(this.session.getIdentity());
        treeStore.saveTree(newTree);
    }

    /**
     * Null when no tree is stored; otherwise the version of the stored tree.
     */
    public synchronized Long getLatestVersion() {
        ExperimentTree currentTree = treeStore.getTree();
        if (currentTree != null) {
            return currentTree.getVersion();
        }
        return null;
    }

    /**
     * Target of the diagnostics binding. When the executor config is disabled, the value is only
     * logged through diagnostics and the count is left as it is. Otherwise the value is added: for
     * example +1, +1 and then -2 reaches 0 and runs processor.runPending() under the lock.
     */
    void adjustPendingCount(Integer value) {
        AppLog.debugLocal(TAG, STRINGS[66] + value);
        if (!deviceConfig.getExecutorConfig().isEnabled()) {
            this.diagnostics.log(STRINGS[65], value);
            return;
        }
        pendingCount += value;
        AppLog.debugLocal(TAG, STRINGS[67] + pendingCount);
        if (pendingCount == 0) {
            synchronized (this) {
                processor.runPending();
            }
        }
    }

    /**
     * Registers a LifecycleListener built on this store with the given source.
     */
    public void bindSource(ListenerSource source) {
        source.addListener(new LifecycleListener(this));
    }

    /**
     * Hands the entries to the tracker; after shutdown they are ignored.
     */
    public void onEntriesAdded(List<PropertyMap> entries) {
        if (shutdown) {
            return;
        }
        this.tracker.addEntries(entries);
    }

    public void onEntriesRemoved(List<PropertyMap> entries) {
        if (shutdown) {
            return;
        }
        this.tracker.removeEntries(entries);
    }

    /**
     * Maps the variable name to a test ID, then prefers the enrolled value over the default. The
     * finally block runs after the lock is released and reports the test as used whenever an ID
     * was found, even if no value exists. For example, a name mapped to test 12 with no enrolled
     * or default value still notifies listeners of test 12.
     */
    public Variable getVariable(String varName) {
        if (shutdown) {
            return null;
        }
        Variable result = null;
        Long testId = null;
        try {
            synchronized (this) {
                ExperimentConfig currentConfig = getCurrentConfig();
                if (currentConfig != null) {
                    testId = currentConfig.getTestIdsByVariable().get(varName);
                    result = currentConfig.getEnrolledVariables().get(varName);
                    if (result != null) {
                        return result;
                    } else {
                        result = currentConfig.getDefaultVariables().get(varName);
                        if (result != null) {
                            // A TypedVariable default gets a different debug message from other
                            // defaults; both are returned the same way.
                            if (result instanceof TypedVariable) {
                                AppLog.debugForced(TAG, STRINGS[34] + Constants.formatName(varName) + STRINGS[33]);
                            } else {
                                AppLog.debugForced(TAG, STRINGS[31] + Constants.formatName(varName) + STRINGS[32]);
                            }
                            return result;
                        }
                        return null;
                    }
                }
                return null;
            }
        } finally {
            if (testId != null) {
                notifyTestIdListeners(testId);
            }
        }
    }

    /**
     * Called without the lock held; the copy-on-write list tolerates listeners being added at the
     * same time.
     */
    private void notifyTestIdListeners(long testId) {
        for (TestListener listener : testListeners) {
            listener.onTestUsed(testId);
        }
    }

    private void notifyTrackListeners(String eventName, EventType type, Map<String, Object> args) {
        for (TestListener listener : testListeners) {
            listener.onEvent(eventName, type, args);
        }
    }

    /**
     * Reads both run listeners and finds the test under the lock. It returns with no notice when
     * there is no config, when the tree's config is not ExperimentMetadata, or when the ID is
     * unknown. External reporting happens while the lock is held and only on enrollment, and the
     * UI-thread posts happen after the lock is released.
     */
    private void updateRunListeners(Long id, boolean isEnrolled) {
        Apptimize.OnExperimentRunListener experimentListener;
        Apptimize.OnTestRunListener testListener;
        TestDefinition test = null;
        synchronized (this) {
            ExperimentConfig currentConfig = getCurrentConfig();
            if (currentConfig == null) {
                return;
            } else {
                experimentListener = this.experimentRunListener;
                testListener = this.testRunListener;

                ExperimentBase tree = currentConfig.getTree().getConfig();
                if (tree instanceof ExperimentMetadata) {
                    ExperimentMetadata config = (ExperimentMetadata) tree;
                    test = config.findValue(id);
                    if (isEnrolled) {
                        reportToExternal(test);
                    }
                } else {
                    return;
                }
            }
        }

        if (test == null) {
            return;
        }

        DebugLog.log(STRINGS[71] + isEnrolled + STRINGS[70] + ((experimentListener != null) ? STRINGS[68] : STRINGS[69]) + " " + test.getCreatedAtMillis() + "" + test.getTestName() + "" + test.getDescription());

        if (experimentListener != null) {
            IdentityManager.runOnUiThread(new ExperimentRunNotifyTask(this, experimentListener, test, isEnrolled));
        }
        if (testListener != null) {
            final ApptimizeTestInfo testInfo = toTestInfo(test);
            IdentityManager.runOnUiThread(new TestRunNotifyTask(this, testListener, testInfo, isEnrolled));
        }
    }

    /**
     * The name is a variable name, mapped to a test ID through getTestIdsByVariable. Run listeners
     * are notified only if the config holds an enrolled value for that variable, on every call.
     * The tracking work runs once per ID per round, because reportedIds.add returns false on a
     * repeat.
     */
    public synchronized void activateTest(String name) {
        if (shutdown) {
            return;
        }
        ExperimentConfig experimentConfig = getCurrentConfig();
        if (experimentConfig == null) {
            return;
        }
        Long id = experimentConfig.getTestIdsByVariable().get(name);
        if (id == null) {
            return;
        }
        TestDefinition test = findTest(id);
        if (test == null) {
            return;
        }

        if (experimentConfig.getEnrolledVariables().containsKey(name)) {
            // The result of markEnrolled becomes the isEnrolled flag that run listeners receive.
            final boolean isEnrolled = enrollmentCache.markEnrolled(id, test.getVariantId());
            updateRunListeners(id, isEnrolled);
            if (reportedIds.add(id)) {
                if (DebugLog.sink != null) {
                    DebugLog.log(STRINGS[15] + id + "" + test.getTestName() + "" + test.getDescription());
                }
                // The recorder drops the ID before the enrollment and participation are recorded
                // and a dispatch is scheduled.
                metricsRecorder.remove(id);
                tracker.recordEnrollment(buildTestRecord(id));
                recordParticipation(id);
                dispatcher.scheduleDispatch();
            }
        }
    }

    /**
     * Prefers the processor's current tree and falls back to the current config's tree. It returns
     * null if neither exists or if the tree's config is not ExperimentMetadata.
     */
    private TestDefinition findTest(long id) {
        ExperimentTree experimentTree = processor.getCurrentTree();
        if (experimentTree == null) {
            experimentTree = getCurrentConfig().getTree();
            if (experimentTree == null) {
                return null;
            }
        }
        ExperimentBase baseConfig = experimentTree.getConfig();
        if (!(baseConfig instanceof ExperimentMetadata)) {
            return null;
        }
        return ((ExperimentMetadata) baseConfig).findValue(id);
    }

    /**
     * An unknown ID gives a record holding the ID and -1 for the other two fields. A found test
     * gives its created-at value, priority and variant ID.
     */
    TestRecord buildTestRecord(long id) {
        TestDefinition test = findTest(id);
        if (test == null) {
            return new TestRecord(id, -1L, -1L);
        }
        return new TestRecord(test.getCreatedAtMillis(), test.getPriority(), test.getVariantId());
    }

    /**
     * Skipped when the variant is -1. Builds one key from the ID and the priority and another from
     * the group ID and the priority, then stores the variant under both in the PARTICIPATION
     * group. If both keys are already set, it only logs.
     */
    private void recordParticipation(long id) {
        TestDefinition test = findTest(id);
        if (test == null) {
            return;
        }
        if (test.getVariantId() != -1) {
            String key = "" + id + "" + test.getPriority();
            String group = "" + test.getGroupId() + "" + test.getPriority();

            if (attributes.get(AttributeGroup.PARTICIPATION, key) != null && attributes.get(AttributeGroup.PARTICIPATION, group) != null) {
                AppLog.verboseForced(TAG, STRINGS[20]);
                return;
            }

            AppLog.verboseForced(TAG, STRINGS[17] + key + STRINGS[19] + group + STRINGS[18] + String.valueOf(test.getVariantId()));

            // setAttribute goes through updateAttributeMap, which does not reprocess for
            // PARTICIPATION, so these writes cause no evaluation run.
            setAttribute(AttributeGroup.PARTICIPATION, key, test.getVariantId());
            setAttribute(AttributeGroup.PARTICIPATION, group, test.getVariantId());
        }
    }

    /**
     * The first call for an ID in a round does the tracking; a repeat only re-notifies run
     * listeners with false when the ID is still enrolled. On the first call the recorder drops the
     * ID whether or not it is enrolled. The enrollment record, run notice and participation happen
     * only for enrolled IDs.
     */
    public void enrollTest(long id) {
        if (shutdown) {
            EventLog.logStack(STRINGS[45] + id);
            return;
        }
        EventLog.logStack(STRINGS[41] + id);

        synchronized (this) {
            // Adding the ID and doing the tracking happen under two separate lock acquisitions;
            // the ID is marked as reported before the tracking starts.
            if (!reportedIds.add(id)) {
                EventLog.logValue(STRINGS[44], id);
                if (getEnrolledIds().contains(id)) {
                    EventLog.logValue(STRINGS[43], id);
                    updateRunListeners(id, false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                metricsRecorder.remove(id);
                if (getEnrolledIds().contains(id)) {
                    EventLog.logValue(STRINGS[42], id);
                    tracker.recordEnrollment(buildTestRecord(id));
                    TestDefinition test = findTest(id);
                    boolean isEnrolled = false;
                    if (test != null) {
                        isEnrolled = enrollmentCache.markEnrolled(id, test.getVariantId());
                    }
                    updateRunListeners(id, isEnrolled);
                    recordParticipation(id);
                }
                dispatcher.scheduleDispatch();
            }
        } finally {
            // Runs only on the first-call path, since the repeat path returns before the try; it
            // also runs if the tracking throws.
            notifyTestIdListeners(id);
        }
    }

    /**
     * Records the value in the recorder and as a CUSTOM event that carries the value in its
     * properties. Test listeners run while the lock is held, then a dispatch is scheduled.
     */
    public void trackNumericEvent(String key, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsRecorder.recordValue(key, value);

            Map<String, Object> props = new HashMap<>();
            props.put(STRINGS[4], value);
            tracker.recordEvent(key, EventType.CUSTOM, props);

            notifyTrackListeners(key, EventType.CUSTOM, props);

            dispatcher.scheduleDispatch();
        }
    }

    /**
     * Counts one occurrence as 1.0 and sends an event with no properties.
     */
    public void trackSimpleEvent(String key) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsRecorder.recordValue(key, 1.0d);

            Map<String, Object> props = new HashMap<>();
            tracker.recordEvent(key, EventType.CUSTOM, props);

            notifyTrackListeners(key, EventType.CUSTOM, props);

            dispatcher.scheduleDispatch();
        }
    }

    /**
     * A null event name is logged and then rejected with a NullPointerException before any
     * listener or recorder sees it. Test listeners run before the lock is taken. UNMETERED and
     * SYSTEM events go only to the tracker; other types also add 1.0 to the recorder under the
     * type's V3 prefix plus the name from buildEventName.
     */
    public void trackCategorizedEvent(String event, EventType type, Map<String, Object> variables) {
        if (shutdown) {
            return;
        }
        if (DebugLog.sink != null) {
            DebugLog.log(STRINGS[30] + type + STRINGS[29] + ((event == null) ? STRINGS[28] : event) + "");
        }
        if (event == null) {
            throw new NullPointerException(STRINGS[27]);
        }
        notifyTrackListeners(event, type, variables);
        synchronized (this) {
            if (type != EventType.UNMETERED && type != EventType.SYSTEM) {
                metricsRecorder.recordValue(type.getV3Prefix() + buildEventName(event, type, variables), 1.0d);
            }
            tracker.recordEvent(event, type, variables);
            dispatcher.scheduleDispatch();
        }
    }

    /**
     * For COMPOSITE and COMPOSITE_DETAILED it builds a name from argument values, adding a
     * separator only when earlier parts are present. The middle part is chosen by comparing one
     * argument with table entries. Other types return the event name unchanged.
     */
    private static String buildEventName(String event, EventType type, Map<String, Object> args) {
        if (type == EventType.COMPOSITE || type == EventType.COMPOSITE_DETAILED) {
            String merged = "";
            if (args.containsKey(STRINGS[62])) {
                merged += args.get(STRINGS[64]);
            }
            if (STRINGS[55].equals(args.get(STRINGS[60]))) {
                if (args.containsKey(STRINGS[50])) {
                    if (merged.length() > 0) {
                        merged += STRINGS[63];
                    }
                    merged += args.get(STRINGS[53]);
                }
            } else if (STRINGS[58].equals(args.get(STRINGS[61]))) {
                if (args.containsKey(STRINGS[52])) {
                    if (merged.length() > 0) {
                        merged += STRINGS[56];
                    }
                    merged += args.get(STRINGS[54]);
                }
            }
            if (args.containsKey(STRINGS[59])) {
                if (merged.length() > 0) {
                    merged += STRINGS[57] + args.get(STRINGS[49]) + "";
                } else {
                    merged += args.get(STRINGS[51]);
                }
            }
            return merged;
        }
        return event;
    }

    /**
     * Hands the attributes to the tracker under the lock and schedules a dispatch.
     */
    public void recordAttributes(String property, Map<String, Object> props) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            tracker.recordAttributes(property, props);
            dispatcher.scheduleDispatch();
        }
    }

    /**
     * Same recording as trackSimpleEvent, but the test listeners are notified before the lock is
     * taken.
     */
    public void trackBasicEvent(String key) {
        if (shutdown) {
            return;
        }

        Map<String, Object> props = new HashMap<>();
        notifyTrackListeners(key, EventType.CUSTOM, props);
        synchronized (this) {
            metricsRecorder.recordValue(key, 1.0d);
            tracker.recordEvent(key, EventType.CUSTOM, props);

            dispatcher.scheduleDispatch();
        }
    }

    /**
     * Same flow as trackNumericEvent, except that the recorder is changed through updateValue and
     * the value goes under a different property key.
     */
    public void addNumericValue(String key, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsRecorder.updateValue(key, value);

            Map<String, Object> props = new HashMap<>();
            props.put(STRINGS[3], value);
            tracker.recordEvent(key, EventType.CUSTOM, props);

            notifyTrackListeners(key, EventType.CUSTOM, props);

            dispatcher.scheduleDispatch();
        }
    }

    public void removeValue(String key) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsRecorder.removeValue(key);
            dispatcher.scheduleDispatch();
        }
    }

    /**
     * Gathers the tree, recorder state, attributes, last version, pending events and tracking keys
     * under the lock. It returns early when there is no tree or no tracking keys. The upload call
     * runs without the lock.
     */
    public void uploadPendingData() {
        if (shutdown) {
            return;
        }
        ExperimentTree resultTree;
        ConfigUpdate configUpdate;
        Map userAttributes;
        Map<String, Object> systemAttributes;
        long metricsId;
        List historyEvents;
        List enrollmentEvents;
        synchronized (this) {
            resultTree = processor.getCurrentTree();
            if (resultTree == null) {
                AppLog.info(TAG, STRINGS[13]);
                return;
            }
            configUpdate = metricsRecorder.getState();
            userAttributes = attributes.getUserAttributes();
            systemAttributes = attributes.getAttributes();
            metricsId = metricsRecorder.getLastVersion();
            historyEvents = tracker.getPending();
            enrollmentEvents = resultTree.getConfig().getTrackingKeys();
            if (enrollmentEvents == null || enrollmentEvents.size() == 0) {
                AppLog.info(TAG, STRINGS[14]);
                return;
            }
        }

        HttpURLConnection con = dispatcher.upload(enrollmentEvents, resultTree, configUpdate, userAttributes, systemAttributes, metricsId, historyEvents, getCurrentConfig());

        // A non-null connection counts as success: the state captured earlier is applied and the
        // captured events are passed to the tracker. A null connection changes nothing.
        if (con != null) {
            metricsRecorder.applyState(configUpdate);
            tracker.onUploaded(historyEvents, con);
        }
    }

    /**
     * Sets the flag first so that guarded methods stop, then stops the tracker, the recorder and
     * the dispatcher.
     */
    public synchronized void shutdown() {
        this.shutdown = true;

        this.tracker.stop();
        this.metricsRecorder.shutdown();
        this.dispatcher.shutdown();
    }

    /**
     * After shutdown, or before any config exists, it returns a new empty list.
     */
    public synchronized List<ExperimentInfo> getExperiments() {
        if (shutdown) {
            return new ArrayList<>();
        }
        ExperimentConfig config = this.processor.getCurrentConfig();
        if (config == null) {
            return new ArrayList<>();
        }
        return config.getExperiments();
    }

    public synchronized ExperimentTree getCurrentState() {
        return processor.getCurrentTree();
    }

    public synchronized void setAttributes(Map<String, Object> attributes) {
        updateAttributeMap(AttributeGroup.USER, attributes);
    }

    /**
     * Wraps the single pair in a NamedValueMap so it takes the same merge path as a full map.
     */
    public synchronized void setAttribute(AttributeGroup group, String key, Object value) {
        updateAttributeMap(group, new NamedValueMap(this, key, value));
    }

    /**
     * Reprocesses only when the merge reports a change and the group is not PARTICIPATION.
     */
    public synchronized void updateAttributeMap(AttributeGroup group, Map<String, Object> attributes) {
        if (shutdown) {
            return;
        }

        if (this.attributes.merge(group, attributes) && group != AttributeGroup.PARTICIPATION) {
            refreshWithReason(STRINGS[6]);
        }
    }

    public synchronized void applyAttribute(AttributeGroup group) {
        applyAttributes(Arrays.asList(group));
    }

    /**
     * Resets each listed group, then asks refreshWithReason for a new run with this method's
     * reason.
     */
    public synchronized void applyAttributes(List<AttributeGroup> groups) {
        if (shutdown) {
            return;
        }

        for (AttributeGroup group : groups) {
            attributes.reset(group);
        }

        refreshWithReason(STRINGS[46]);
    }

    /**
     * Reprocesses only when the processor already has a tree whose config is ExperimentMetadata.
     * The empty maps add no attributes, so the current ones are simply evaluated again, and a
     * DebugLogTask carries the reason.
     */
    private synchronized void refreshWithReason(String reason) {
        final ExperimentTree configTree = processor.getCurrentTree();
        if (configTree == null || !(configTree.getConfig() instanceof ExperimentMetadata)) {
            return;
        }
        processExperimentsWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new DebugLogTask(this, reason));
    }

    /**
     * Both stay null unless initExternalHooks finds the class and both methods; reportToExternal
     * needs both.
     */
    private Method trackEventMethod = null;
    private Method batchMethod = null;
    private PlatformInfo platformInfo;

    /**
     * Loads a class named in the table and looks up two methods on it, one taking a String and a
     * Map and one taking a String and a String array. A missing class is logged as info and a
     * missing method as an error. If the second lookup fails, the first field may already be set.
     */
    private synchronized void initExternalHooks() {
        try {
            Class apptimizeClass = Class.forName(STRINGS[21]);
            trackEventMethod = apptimizeClass.getDeclaredMethod(STRINGS[26], String.class, Map.class);
            batchMethod = apptimizeClass.getDeclaredMethod(STRINGS[25], String.class, String[].class);

            AppLog.infoForced(TAG, STRINGS[23]);
        } catch (ClassNotFoundException e) {
            AppLog.infoForced(TAG, STRINGS[24]);
        } catch (NoSuchMethodException e) {
            AppLog.errorForced(TAG, STRINGS[22]);
        }
    }

    /**
     * Does nothing unless both hook methods were found and the hook flag is on. The first call
     * sends one event with three dimensions built from the test's name and description. The second
     * sends one entry per test info whose user has participated. The methods are invoked with a
     * null receiver, and access or invocation failures are logged rather than thrown.
     */
    public synchronized void reportToExternal(TestDefinition test) {
        if (trackEventMethod == null || batchMethod == null || !externalHookEnabled) {
            return;
        }

        try {
            String eventName = STRINGS[40];
            String vid = test.getTestName();
            String vidName = test.getDescription();
            Map<String, Object> dimensions = new HashMap<>();
            dimensions.put(STRINGS[37], test.getTestName());
            dimensions.put(STRINGS[38], test.getDescription());
            dimensions.put(STRINGS[35], vid + "" + vidName);
            trackEventMethod.invoke(null, eventName, dimensions);

            // getTestInfos takes the store lock again, which works because Java monitors are
            // reentrant.
            Map<String, ApptimizeTestInfo> testInfos = getTestInfos();
            List<String> batchList = new ArrayList<>();
            for (String testName : testInfos.keySet()) {
                ApptimizeTestInfo testInfo = testInfos.get(testName);
                if (testInfo.userHasParticipated()) {
                    batchList.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                }
            }
            batchMethod.invoke(null, eventName, batchList.toArray(new String[batchList.size()]));
        } catch (IllegalAccessException e) {
            AppLog.errorForced(TAG, STRINGS[36]);
        } catch (InvocationTargetException e) {
            AppLog.errorForced(TAG, STRINGS[39]);
        }
    }

    /**
     * The parent ID is read as epoch milliseconds for the origin date. The first-enrollment date
     * and the enrollment-cache lookup both key on the test's created-at value. The run count is
     * the PARTICIPATION entry under the created-at and priority key, and defaults to 0.
     */
    private ApptimizeTestInfo toTestInfo(TestDefinition test) {
        final Long fuid = test.getCreatedAtMillis();
        Date origin = null;
        if (test.getParentId() != null) {
            origin = new Date(test.getParentId());
        }
        Map<Long, Long> enrollmentDates = this.enrollmentCache.getEnrollmentDates();
        Date firstEnrollmentDate = null;
        if (enrollmentDates.containsKey(fuid)) {
            firstEnrollmentDate = new Date(enrollmentDates.get(fuid));
        }
        String statsKey = "" + fuid + "" + test.getPriority();
        Integer numTimesRun = (Integer) this.attributes.get(AttributeGroup.PARTICIPATION, statsKey);
        if (numTimesRun == null) {
            numTimesRun = 0;
        }
        return new ApptimizeTestInfo(test.getTestName(), test.getGroupId(), test.getTestType(), test.getDescription(), fuid, origin,
                firstEnrollmentDate, this.enrollmentCache.lookup(fuid),
                test.getPriority(), test.getVariantId(), numTimesRun,
                getUserId(), getApiKey());
    }

    /**
     * Keyed by test name, with one entry per enrolled ID found in the current ExperimentMetadata.
     * IDs missing from the config are logged and skipped, and when two tests share a name the
     * later one wins. Without a usable tree the result is an empty read-only map.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> result = new HashMap<>();
        ExperimentTree currentTree = this.processor.getCurrentTree();
        if (currentTree == null) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentBase baseSource = currentTree.getConfig();
        if (!(baseSource instanceof ExperimentMetadata)) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentMetadata config = (ExperimentMetadata) baseSource;
        for (final long fuid : getEnrolledIds()) {
            final TestDefinition test = config.findValue(fuid);
            if (test == null) {
                AppLog.errorForced(TAG, STRINGS[47] + fuid + STRINGS[48]);
                continue;
            }
            final ApptimizeTestInfo testInfo = toTestInfo(test);
            result.put(test.getTestName(), testInfo);
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Covers every test the config collects, not only the enrolled ones, keyed by created-at
     * value; each inner map is read-only too.
     */
    public synchronized Map<Long, Map<String, Object>> getTestDetails() {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        ExperimentTree currentTree = this.processor.getCurrentTree();
        if (currentTree == null) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentBase baseSource = currentTree.getConfig();
        if (!(baseSource instanceof ExperimentMetadata)) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentMetadata config = (ExperimentMetadata) baseSource;
        for (TestDefinition test : config.collectValues()) {
            Map<String, Object> details = new HashMap<>();
            details.put(STRINGS[12], test.getCreatedAtMillis());
            details.put(STRINGS[9], test.getDescription());
            details.put(STRINGS[11], test.getGroupId());
            details.put(STRINGS[10], test.getTestName());
            result.put(test.getCreatedAtMillis(), Collections.unmodifiableMap(details));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Does nothing when the IDs are equal. Otherwise unenrollment notices go out against the old
     * config first, then the new ID is set on the store, tracker and processor. The user-scoped
     * groups are then reset, which reprocesses, and a diff against null reports the current
     * config's tests.
     */
    public synchronized void updateUserId(String newUserId) {
        if (!Exceptions.isEqual(this.userId, newUserId)) {
            unenrollAll(processor.getCurrentConfig());
            this.userId = newUserId;
            tracker.setUserId(newUserId);
            processor.setUserId(newUserId);
            applyAttributes(Arrays.asList(AttributeGroup.USER, AttributeGroup.PROFILE, AttributeGroup.SESSION, AttributeGroup.HISTORY, AttributeGroup.IDENTITY));
            notifyTestChanges(null, processor.getCurrentConfig());
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getDeviceId() {
        // Reads the ANDROID_ID secure setting through the context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getInstallId() {
        return IdentityManager.getStoredId(context, deviceConfig);
    }

    /**
     * Defaults are added first and enrolled values then overwrite them under the same name, so an
     * enrolled value takes precedence.
     */
    public synchronized Map<String, Variable> getVariables(VariableQuery query) {
        Map<String, Variable> result = new HashMap<>();
        ExperimentConfig currentConfig = getCurrentConfig();
        if (currentConfig != null) {
            result.putAll(currentConfig.getDefaultVariables());
            result.putAll(currentConfig.getEnrolledVariables());
        }
        return result;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        this.experimentRunListener = experimentRunListener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener testRunListener) {
        this.testRunListener = testRunListener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener enrollmentListener) {
        this.enrollmentListener = enrollmentListener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    final synchronized Set<Long> getEnrolledIds() {
        return processor.getEnrolledIds();
    }

    public synchronized AppPreferences getSettings() {
        return settings;
    }

    public synchronized ExperimentConfig getCurrentConfig() {
        return processor.getCurrentConfig();
    }

    public synchronized Map<String, Object> getAttributeMap() {
        // Collections.unmodifiableMap returns a read-only view, not a copy, so later merges show
        // through it.
        return Collections.unmodifiableMap(attributes.getAttributes());
    }

    public synchronized Map<String, Object> getCustomAttributes() {
        return this.attributes.getCustomAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeKey key) {
        return this.attributes.getAttributesFor(key);
    }

    public synchronized Map<String, Object> getAttributeGroup(AttributeGroup group) {
        return this.attributes.getGroup(group);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getCategories() {
        return Collections.unmodifiableMap(categories.getCategories());
    }

    public synchronized List<Map<String, Object>> getBufferedEvents() {
        return Collections.unmodifiableList(historyStore.getEvents());
    }

    /**
     * Message and key table read by index throughout the class and filled once in the static
     * initializer.
     */
    private static final String[] STRINGS;

    static {
        // Each entry goes through decode; the nine rows of eight give the 72 indices the class
        // uses.
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    // Reverses the XOR encoding of the string table, using a repeating five-value key.
    private static String decode(String encoded) {
        // The position modulo 5 picks the key for each character. For example, position 7 gives 7
        // % 5 = 2, which is the third key. Applying the same XOR twice gives back the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern() returns the JVM's canonical instance, so equal results share one object.
        return new String(chars).intern();
    }

    /**
     * Static helper that reads a group from any AttributeSource without needing a store instance.
     */
    public static Map<String, Object> readAttributes(AttributeSource source, AttributeGroup group) {
        return source.getGroup(group);
    }
}
