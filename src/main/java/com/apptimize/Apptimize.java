package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's facade: start() brings up the running core, which the tasks then reach through {@link #core}.
 */
public class Apptimize {
    public static final String TAG = Apptimize.class.getSimpleName();

    // manifest meta-data entry of the host app that holds its app key
    static final String APP_KEY = Apptimize.class.getName() + ".APP_KEY";
    // meta-data entries with the metadata download URL and the upload URL
    static final String METADATA_URL = Apptimize.class.getName() + ".METADATA_URL";
    static final String UPLOAD_URL = Apptimize.class.getName() + ".UPLOAD_URL";
    private static final String PRIMARY_DB = "primary";
    private static final String SECONDARY_DB = "secondary";
    private static final long DEFAULT_UPLOAD_INTERVAL = 3000L;

    static volatile j core;
    static volatile SdkCache apiGuard;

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

    public static synchronized void start() {
        if (core != null) {
            return;
        }
        final Application application = currentApplication();
        if (application == null) {
            AppLog.errorForced(TAG, TAG + ".start: no running Application");
            return;
        }
        final Context context = application.getApplicationContext();

        final Properties properties = new Properties();
        String appKey = null;
        final Bundle metaData = context.getApplicationInfo().metaData;
        if (metaData != null) {
            for (String key : metaData.keySet()) {
                if (key.equals(APP_KEY)) {
                    appKey = metaData.getString(key);
                } else if (key.equals(METADATA_URL) || key.equals(UPLOAD_URL)) {
                    continue;
                } else if (metaData.get(key) != null) {
                    properties.setProperty(key, String.valueOf(metaData.get(key)));
                }
            }
        }
        if (appKey == null) {
            AppLog.errorForced(TAG, TAG + ".start: no app key in meta-data " + APP_KEY);
            return;
        }
        j.validateProperties(properties);

        final Long refreshInterval = j.getRefreshInterval(properties);
        final Long uploadInterval = j.getUploadInterval(properties);

        final SessionData worker = new SessionData();
        final TaskQueue taskQueue = new TaskQueue(new DeviceInfo(context), new IdentityStore(), worker);
        final AppContext primaryDb = new AppContext(context, PRIMARY_DB);
        final AppContext secondaryDb = new AppContext(context, SECONDARY_DB);
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        final SyncManager syncManager = new SyncManager(primaryDb, taskQueue);
        final EventBatcher batcher = EventBatcher.start(secondaryDb, taskQueue, scheduler);
        final SyncManager2 tracker = new SyncManager2(taskQueue, batcher, secondaryDb, worker);
        final HistoryStore historyStore = new HistoryStore();
        final PlatformInfo platformInfo = new PlatformInfo(context);
        final EventDispatcher eventDispatcher = new EventDispatcher(tracker, taskQueue, metaData.getString(UPLOAD_URL),
                appKey, uploadInterval != null ? uploadInterval : DEFAULT_UPLOAD_INTERVAL);
        final ImageLoader imageLoader = new ImageLoader(context, new NetworkMonitor(), SdkExecutors.background,
                worker, taskQueue);

        final ExperimentStore store = new ExperimentStore(new TreeStorage(), tracker, historyStore, syncManager,
                new AttributeSource(), new FeatureFlagStore(), new CategoryStore(), new EnrollmentCache(),
                null, null, null, null, new Lookup2(context), j.sdkPrefix, appKey, IdentityManager.getStoredToken(context),
                Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), primaryDb, secondaryDb,
                imageLoader, eventDispatcher, context, taskQueue, platformInfo, false, false);
        store.addTestListener(historyStore);

        final j running = new j(store, null, taskQueue, context, appKey, primaryDb, secondaryDb,
                new ApptimizeOptions(null), properties, true);
        running.initialize();
        apiGuard = new SdkCache(context, taskQueue, false, true);

        final ActivityRegistry activities = new ActivityRegistry();
        final ApptimizeCore2 lifecycle = ApptimizeCore2.getInstance(context);
        if (lifecycle != null) {
            lifecycle.addListener(new ActivityLifecycleTracker(activities, null));
        }
        store.bindSource(activities);

        final ConfigManager configManager = new ConfigManager(metaData.getString(METADATA_URL), store, taskQueue,
                scheduler, refreshInterval != null ? refreshInterval : 0L);
        core = running;
        configManager.refresh();
    }

    // The running Application, found without a Context handed in.
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            AppLog.errorForcedWithThrowable(TAG, TAG + ".start", e);
            return null;
        }
    }

    // The server asked the SDK to stop: shut the running core down.
    public static void disable() {
        final j running = core;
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
