/*
 * Starts the SDK once per process and publishes the running core in a static field for the rest of
 * the SDK. start() finds the Application by reflection and reads the app key, gateway URL and
 * prefixed properties from manifest meta-data. It then wires the stores, trackers, network and
 * database pieces into an ExperimentStore and an ApptimizeCore. Next it sets up the cross-process
 * hub and lifecycle tracking, and only then assigns core and refreshes the configuration.
 * disable() and onEnabled() shut down whatever core is running.
 */
package com.apptimize;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import java.util.Collections;
import java.util.Properties;

/**
 * The SDK's facade: start() brings up the running core, which the tasks then reach through {@link #core}.
 */
public class Apptimize {
    public static final String TAG = Apptimize.class.getSimpleName();

    // The host app's manifest meta-data entries read at start: its app key, the live-session gateway URL, and
    // each of the SDK's Properties under the prefix followed by the property name.
    static final String PROPERTY_PREFIX = Apptimize.class.getName() + ".";
    /**
     * Both meta-data keys share PROPERTY_PREFIX, so start() checks for them before treating the
     * remaining prefixed keys as properties.
     */
    static final String APP_KEY = PROPERTY_PREFIX + "APP_KEY";
    static final String GATEWAY_URL = PROPERTY_PREFIX + "GATEWAY_URL";
    /**
     * These names select the two SQLite databases that AppContext opens in the app's storage.
     */
    private static final String PRIMARY_DB = "primary";
    private static final String SECONDARY_DB = "secondary";
    // delay of the upload after something was recorded (the minimum upload interval ApptimizeCore allows)
    private static final long UPLOAD_DELAY = 3000L;

    /**
     * Being volatile, a write of core in start() is seen by other threads without locking. A null
     * core means start() has not finished or returned early.
     */
    static volatile ApptimizeCore core;
    /**
     * Set during start(), after the hub, as an SdkCache built on the same task queue.
     */
    static volatile SdkCache apiGuard;
    // the cross-process hub: ProcessMessageHub in the main process, MessageHandler in the others
    static volatile BaseMessageHub hub;

    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum IsFirstTestRun {
        YES,
        NO
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        NO_LONGER_TARGETED
    }

    /**
     * Because the method is synchronized, concurrent calls run one at a time. Together with the
     * null check, at most one core is built.
     */
    public static synchronized void start() {
        if (core != null) {
            return;
        }
        // The Application comes from ActivityThread through reflection, so start() needs no
        // Context argument.
        final Application application = (Application) current("currentApplication");
        if (application == null) {
            AppLog.errorForced(TAG, TAG + ".start: no running Application");
            return;
        }
        final Context context = application.getApplicationContext();

        final Properties properties = new Properties();
        String appKey = null;
        String gatewayUrl = null;
        final Bundle metaData = context.getApplicationInfo().metaData;
        if (metaData != null) {
            // A prefixed key becomes a property named by the rest of the key, with the value
            // stringified. For example, meta-data "com.apptimize.Apptimize.foo" = 5 yields
            // property "foo" = "5". Null values are skipped.
            for (String key : metaData.keySet()) {
                if (key.equals(APP_KEY)) {
                    appKey = metaData.getString(key);
                } else if (key.equals(GATEWAY_URL)) {
                    gatewayUrl = metaData.getString(key);
                } else if (key.startsWith(PROPERTY_PREFIX) && metaData.get(key) != null) {
                    properties.setProperty(key.substring(PROPERTY_PREFIX.length()), String.valueOf(metaData.get(key)));
                }
            }
        }
        // Without an app key nothing is built and core stays null, so a later start() tries again.
        if (appKey == null) {
            AppLog.errorForced(TAG, TAG + ".start: no app key in meta-data " + APP_KEY);
            return;
        }
        // This throws PropertyException for a property name outside the allowed set. The exception
        // is not caught here and leaves start() before anything else is built.
        ApptimizeCore.validateProperties(properties);

        final SessionData worker = new SessionData();
        final DeviceInfo deviceInfo = new DeviceInfo(context);
        final TaskQueue taskQueue = new TaskQueue(deviceInfo, new IdentityStore(context, worker), worker);
        final AppContext primaryDb = new AppContext(context, PRIMARY_DB);
        final AppContext secondaryDb = new AppContext(context, SECONDARY_DB);
        // A user id saved by an earlier run seeds the store and the live session.
        final String userId = IdentityManager.getStoredToken(context);

        final SyncManager syncManager = new SyncManager(primaryDb, taskQueue);
        final EventBatcher batcher = EventBatcher.start(secondaryDb, taskQueue, worker.getExecutor());
        final EventTracker tracker = new EventTracker(taskQueue, batcher, secondaryDb, worker.getExecutor());
        final HistoryStore historyStore = new HistoryStore();
        final PlatformInfo platformInfo = new PlatformInfo(context);
        final EventDispatcher eventDispatcher = new EventDispatcher(tracker, taskQueue, ApptimizeCore.getRegionName(properties),
                appKey, UPLOAD_DELAY);
        final NetworkMonitor networkMonitor = new NetworkMonitor();
        final ImageLoader imageLoader = new ImageLoader(context, networkMonitor, SdkExecutors.background,
                worker.getExecutor(), taskQueue);

        // The store is given the shared task queue, both databases and the app's preferences. The
        // null and empty-map arguments leave those slots unset at creation.
        final ExperimentStore store = new ExperimentStore(new TreeStorage(), tracker, historyStore, syncManager,
                new AttributeSource(), new FeatureFlagStore(), new CategoryStore(), new EnrollmentCache(),
                null, null, null, null, new AppPreferences(context), ApptimizeCore.sdkPrefix, appKey, userId,
                Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), primaryDb, secondaryDb,
                imageLoader, eventDispatcher, context, taskQueue, platformInfo, false, false);
        // The history store is registered as a test listener, so it records the tests the store
        // reports.
        store.addTestListener(historyStore);

        final ConfigManager configManager = new ConfigManager(ApptimizeCore.getEnvironmentName(properties), store, taskQueue,
                worker.getExecutor(), 0L);
        // the live session with the editor, when the host app names its gateway
        final SyncClient syncClient = gatewayUrl == null ? null : new SyncClient(appKey, userId,
                String.valueOf(worker.getSessionId()), gatewayUrl, new WebSocketFactory(), store, configManager,
                taskQueue, ApptimizeCore.isOfflineMode(properties));

        // The core is initialized before SdkController starts, so both databases are open and
        // components are loaded first.
        final ApptimizeCore running = new ApptimizeCore(store, syncClient, taskQueue, context, appKey, primaryDb, secondaryDb,
                new ApptimizeOptions(null), properties, true);
        running.initialize();
        SdkController.initializeSdk(context, taskQueue, false, appKey, running.getDeviceId());
        // The ApiClient's upload URL is whatever getRegionName resolves from the properties.
        new GuidManager(appKey, new ApiClient(ApptimizeCore.getRegionName(properties)), SdkExecutors.background)
                .register(running.getInstallId());
        // The main process owns the hub directly. Other processes bind to MessageHubService, and
        // hub stays null until onServiceConnected runs.
        if (context.getApplicationInfo().processName.equals(current("currentProcessName"))) {
            hub = new ProcessMessageHub(worker, context, deviceInfo);
        } else {
            context.bindService(new Intent(context, MessageHubService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    hub = new MessageHandler(worker, new Messenger(service));
                    hub.getMessenger();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
        apiGuard = new SdkCache(context, taskQueue, false, true);

        final ActivityRegistry activities = new ActivityRegistry();
        // getInstance returns null for a non-Application context, and then no lifecycle tracking
        // is attached.
        final ActivityMonitor lifecycle = ActivityMonitor.getInstance(context);
        if (lifecycle != null) {
            lifecycle.addListener(new ActivityLifecycleTracker(activities, null));
        }
        new ScreenTracker(context.getClassLoader(), lifecycle, syncClient, taskQueue, store, networkMonitor,
                imageLoader, false);
        // The store and the live session both read the foreground and activity state from the same
        // registry.
        store.bindSource(activities);
        if (syncClient != null) {
            syncClient.register(activities);
        }

        // core is assigned last, so code reading it sees only a fully wired SDK. Every early
        // return above leaves it null.
        core = running;
        // The first configuration refresh runs only once the core is published.
        configManager.refresh();
    }

    // The running Application or the process's name, found without a Context handed in.
    private static Object current(String name) {
        // The named static method on android.app.ActivityThread is invoked with no arguments. Any
        // reflective failure is logged and turns into a null result, which start() treats as no
        // Application.
        try {
            return Class.forName("android.app.ActivityThread")
                    .getMethod(name).invoke(null);
        } catch (ReflectiveOperationException e) {
            AppLog.errorForcedWithThrowable(TAG, TAG + ".start", e);
            return null;
        }
    }

    // The server asked the SDK to stop: shut the running core down.
    public static void disable() {
        // core is read once into a local, so a concurrent change cannot slip between the null
        // check and the call.
        final ApptimizeCore running = core;
        if (running != null) {
            running.getExperimentStore().shutdown();
        }
    }

    public static void log(String message) {
        AppLog.warningForced(TAG, message);
    }

    // The remote guard turned on: every API call skips from now on, so the running core stops.
    public static void onEnabled() {
        disable();
    }
}
