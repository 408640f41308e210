/*
 * Drives the core end to end under Robolectric: each test starts it through
 * ApptimizeStarter.init() with manifest meta-data, hands it a tree built from its parts, and
 * checks the public calls' results. The helpers keep one order: start() resets the static core,
 * then process() records the tree on the core's worker and idles the main looper, so listeners
 * posted there have run before the assertions. Work on the worker is awaited with a ten-second
 * limit, so a stuck task fails the test instead of hanging it. tearDown clears the statics that
 * each start() sets.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The core's jobs (ApptimizeCore and ExperimentStore), each reached through ApptimizeStarter.init() and Apptimize.core.
 * The metadata download can't give a tree (ExperimentMetadata's keys are emptied), so the tree a download would
 * hand to ExperimentStore.recordEventWithCallback is built here from its parts.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * start() puts this under Apptimize.APP_KEY in the meta-data, and the first test checks that
     * the core reports it back.
     */
    private static final String APP_KEY = "core-jobs-key";

    /** A code-block test as the host app writes it. */
    public static class Checkout extends ApptimizeTest {
        /**
         * Each method that runs appends its own name, so a test reads which branch ran, and how
         * often, from this list.
         */
        final List<String> ran = new ArrayList<String>();

        /**
         * Runs when the user is not enrolled, and also in place of a named variant method that is
         * missing or declares a checked exception.
         */
        @Override
        public void baseline() {
            ran.add("baseline");
        }

        /**
         * Named by the code-block variable's value "variantA", so it runs once that variant is in
         * force.
         */
        public void variantA() {
            ran.add("variantA");
        }

        /**
         * Its exception is returned by runTestByName rather than thrown, and the baseline does not
         * run after it, so nothing is added to ran.
         */
        public void boom() {
            throw new IllegalStateException("variant failed");
        }

        /**
         * Declaring a checked exception is enough to make the core run the baseline instead, even
         * though the body never throws.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }
    }

    /**
     * The core and guard are static, so clearing them keeps one test's started core from reaching
     * the next.
     */
    @After
    public void tearDown() {
        Apptimize.core = null;
        Apptimize.apiGuard = null;
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Takes keys and values in turn, so it expects an even count; an odd one reads past the end of
     * the array. Each key gets Apptimize.PROPERTY_PREFIX before it goes into the meta-data that
     * init() reads.
     */
    private static ApptimizeCore start(String... properties) {
        Bundle metaData = new Bundle();
        metaData.putString(Apptimize.APP_KEY, APP_KEY);
        for (int i = 0; i < properties.length; i += 2) {
            metaData.putString(Apptimize.PROPERTY_PREFIX + properties[i], properties[i + 1]);
        }
        // Replaces the whole bundle, so properties from an earlier start() do not carry over.
        app().getApplicationInfo().metaData = metaData;
        // Cleared before init(), so the assertNotNull below only passes if this init() set the
        // core.
        Apptimize.core = null;
        Apptimize.apiGuard = null;
        ApptimizeStarter.init();
        assertNotNull(Apptimize.core);
        return Apptimize.core;
    }

    /**
     * Blocks on the returned future: get() rethrows a task's exception wrapped in
     * ExecutionException, and a timeout throws TimeoutException, so both fail the test.
     */
    private static void onWorker(ApptimizeCore core, Runnable task) throws Exception {
        core.getSessionState().getExecutor().submit(task).get(10, TimeUnit.SECONDS);
    }

    /**
     * Used as a barrier on the worker; the tests rely on it finishing after the work the core
     * queued there earlier.
     */
    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Runs the tasks already posted to the main looper, where listener callbacks and main-thread
     * reports arrive in these tests.
     */
    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A variant of test "myTest" whose actions are the given variable JSONs. */
    private static TestDefinition variant(long id, String description, int variantId, String... variables)
            throws Exception {
        // Each JSON string becomes one action of the variant through Constants.fromJson; with no
        // strings given, the variant sets no variables.
        List<Constants> actions = new ArrayList<Constants>();
        for (String variable : variables) {
            actions.add(Constants.fromJson(new JSONObject(variable), null));
        }
        JSONObject none = new JSONObject();
        // Every variant built here belongs to test "myTest" of type code-block, with an empty
        // segment rule and action list; id is the key of the history and of the generated results
        // (42L in the tests).
        return new TestDefinition(SegmentRule.fromJson(none, null), ActionList.fromJson(none, null), id, null,
                "myTest", ApptimizeTestType.ParseName("code-block"), description, actions, null, 1, variantId);
    }

    /** Metadata with one experiment (rule) holding the variants, processed as a download would be. */
    private static ExperimentMetadata process(ApptimizeCore core, TestDefinition... variants) throws Exception {
        JSONObject none = new JSONObject();
        // The constructor is opened with setAccessible so the rule can be built directly from the
        // variants, as a parsed download would hold them.
        Constructor<RuleDefinition> ruleConstructor =
                RuleDefinition.class.getDeclaredConstructor(SegmentRule.class, ActionList.class, List.class);
        ruleConstructor.setAccessible(true);
        RuleDefinition rule = ruleConstructor.newInstance(SegmentRule.fromJson(none, null),
                ActionList.fromJson(none, null), Arrays.asList(variants));
        Constructor<ExperimentMetadata> constructor = ExperimentMetadata.class.getDeclaredConstructor(int.class,
                String.class, int.class, List.class, List.class, SegmentRule.class, ActionList.class, List.class,
                List.class, List.class, List.class);
        constructor.setAccessible(true);
        final ExperimentMetadata config = constructor.newInstance(4, "meta", 7, Collections.emptyList(),
                Collections.singletonList("track"), SegmentRule.fromJson(none, null), ActionList.fromJson(none, null),
                Collections.emptyList(), Collections.singletonList(rule), Collections.emptyList(),
                Collections.emptyList());
        final ExperimentStore store = core.getExperimentStore();
        // Runs on the core's worker and is awaited, so the store has taken the tree before the
        // main looper is idled.
        onWorker(core, new Runnable() {
            @Override
            public void run() {
                store.recordEventWithCallback(config, null, null, null);
            }
        });
        // Idled only after the worker is done, so the processed and enrollment callbacks that
        // processing posts to the main thread have run when process() returns.
        idleMain();
        // Checks that the store holds this very config as its current tree, so no test goes on
        // with an older one.
        assertSame(config, store.getCurrentConfig().getTree().getConfig());
        return config;
    }

    // ---- start ----

    @Test
    public void startGivesRunningCoreWithLifecycleCallbacksRegistered() throws Exception {
        ApptimizeCore core = start();
        assertEquals(APP_KEY, core.getAppKey());
        assertTrue(core.isEnabled());
        assertNotNull(core.getExperimentStore());
        // the worker runs
        onWorker(core, new Runnable() {
            @Override
            public void run() {
            }
        });

        // a queued task runs once, however often the queue is drained
        final int[] runs = {0};
        // Built with null collaborators; draining it twice must not run an already-run task again.
        TaskQueue queue = new TaskQueue(null, null, null);
        queue.enqueue(new BaseTask() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        queue.drainTasks();
        queue.drainTasks();
        assertEquals(1, runs[0]);

        // Application keeps its lifecycle callbacks in a private field, read here by reflection to
        // find the LifecycleDispatcher the start registered and, inside its monitor, the tracker's
        // activity registry.
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        ActivityRegistry registry = null;
        for (Object callback : (List<?>) field.get(app())) {
            if (callback instanceof LifecycleDispatcher) {
                for (ActivityListener listener : ((LifecycleDispatcher) callback).monitor.listeners) {
                    if (listener instanceof ActivityLifecycleTracker) {
                        registry = ((ActivityLifecycleTracker) listener).registry;
                    }
                }
            }
        }
        assertNotNull("no LifecycleDispatcher with the activity tracker registered with the Application", registry);

        // setup() takes the activity through create, start and resume, so the registered tracker
        // should list it and report the app in the foreground.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(registry.activities.contains(activity));
        assertTrue(registry.isForeground());
    }

    // ---- option properties ----

    @Test
    public void propertiesAcceptOnlyTheAllowedKeyAndIntervalsFloorAt3000() {
        // the allowed keys were emptied: "" is the one key the start accepts; its value is trimmed
        ApptimizeCore core = start("", " 100 ");
        // The value " 100 " is kept trimmed as "100"; being below 3000, it yields 3000 for both
        // the refresh and the upload interval.
        assertEquals("100", core.getProperties().getProperty(""));
        assertEquals(Long.valueOf(3000L), ApptimizeCore.getRefreshInterval(core.getProperties()));
        assertEquals(Long.valueOf(3000L), ApptimizeCore.getUploadInterval(core.getProperties()));

        Properties above = new Properties();
        above.setProperty("", "5000");
        // 5000 is above the floor and comes back unchanged; with the property absent, the upload
        // interval is null rather than the floor.
        assertEquals(Long.valueOf(5000L), ApptimizeCore.getRefreshInterval(above));
        assertNull(ApptimizeCore.getUploadInterval(new Properties()));
        Properties notNumber = new Properties();
        notNumber.setProperty("", "soon");
        // A value that is not a number throws PropertyException instead of falling back to a
        // default.
        assertThrows(PropertyException.class, () -> ApptimizeCore.getRefreshInterval(notNumber));

        Properties other = new Properties();
        other.setProperty("refreshInterval", "5000");
        // refreshInterval is not a key validateProperties accepts, so it is rejected.
        assertThrows(PropertyException.class, () -> ApptimizeCore.validateProperties(other));

        // the start rejects an unknown property and leaves no core
        Bundle metaData = new Bundle();
        metaData.putString(Apptimize.APP_KEY, APP_KEY);
        metaData.putString(Apptimize.PROPERTY_PREFIX + "unknown", "1");
        app().getApplicationInfo().metaData = metaData;
        Apptimize.core = null;
        // init() throws for the unknown property, and the core stays null, as the next line
        // checks.
        assertThrows(PropertyException.class, ApptimizeStarter::init);
        assertNull(Apptimize.core);
    }

    // ---- code-block test ----

    @Test
    public void codeBlockTestRunsBaselineOrVariant() throws Exception {
        ApptimizeCore core = start();
        Checkout notEnrolled = new Checkout();
        // With no metadata processed, runTest runs the baseline and returns null.
        assertNull(core.runTest("checkout", notEnrolled));
        assertEquals(Arrays.asList("baseline"), notEnrolled.ran);

        final List<Object> runs = new ArrayList<Object>();
        // The listener is set before processing and hears of the run only after idleMain, since
        // the report is posted to the main thread.
        core.setOnTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo testInfo, Apptimize.IsFirstTestRun isFirstTestRun) {
                runs.add(testInfo.getTestName() + "/" + isFirstTestRun);
            }
        });
        // The variable's name "checkout" matches the name runTest is called with, and its value
        // names the method to run.
        process(core, variant(42L, "A", 1, "{\"name\":\"checkout\",\"type\":\"codeBlock\",\"value\":\"variantA\"}"));
        Checkout enrolled = new Checkout();
        assertNull(core.runTest("checkout", enrolled));
        assertEquals(Arrays.asList("variantA"), enrolled.ran);
        idleMain();
        // One report, "myTest/YES": the test name comes from the variant, and YES marks the first
        // run.
        assertEquals(Arrays.asList((Object) "myTest/YES"), runs);

        // by name: the code block's name names the variant's method
        Checkout failing = new Checkout();
        // runTestByName takes the method name directly; the runtime exception is handed back to
        // the caller and the baseline is skipped.
        RuntimeException returned = core.runTestByName(failing, "checkout", "boom");
        assertTrue(returned instanceof IllegalStateException);
        assertEquals("variant failed", returned.getMessage());
        assertTrue(failing.ran.isEmpty());

        // a variant declaring a checked exception, or a missing one, falls back to the baseline
        Checkout checked = new Checkout();
        // Both calls return null, and each runs the baseline once, hence two "baseline" entries.
        assertNull(core.runTestByName(checked, "checkout", "checked"));
        assertNull(core.runTestByName(checked, "checkout", "missing"));
        assertEquals(Arrays.asList("baseline", "baseline"), checked.ran);
    }

    // ---- dynamic variable ----

    @Test
    public void dynamicVariableGivesCodeDefaultWhenUnknownOrMismatched() throws Exception {
        ApptimizeCore core = start();
        ApptimizeVar<String> color = ApptimizeVar.create("color", "string", "blue", null);
        // Before any metadata, the code default "blue" is returned.
        assertEquals("blue", core.getVariableValue(color));

        process(core, variant(42L, "A", 1,
                "{\"name\":\"color\",\"type\":\"string\",\"value\":\"red\"}",
                "{\"name\":\"size\",\"type\":\"string\",\"value\":\"large\"}",
                "{\"name\":\"limit\",\"type\":\"int\",\"value\":9,\"useDefault\":true}",
                "{\"name\":\"ratio\",\"type\":\"double\",\"value\":3}"));
        assertEquals("red", core.getVariableValue(color));
        // size is set as a string, so asked for as an int it gives the code default 5.
        assertEquals(Integer.valueOf(5), core.getVariableValue(ApptimizeVar.create("size", "int", 5, null)));
        // Same name and type, but asked for under code block "block", so "large" is not used and
        // the default "small" comes back.
        assertEquals("small", core.getVariableValue(ApptimizeVar.create("size", "string", "small", "block")));
        // useDefault true makes the metadata's 9 give way to the code default 3.
        assertEquals(Integer.valueOf(3), core.getVariableValue(ApptimizeVar.create("limit", "int", 3, null)));
        // A variable the metadata never names falls back to its default.
        assertEquals("x", core.getVariableValue(ApptimizeVar.create("unknownVar", "string", "x", null)));
        // a whole number written for a double variable comes as a Double
        assertEquals(Double.valueOf(3), core.getVariableValue(ApptimizeVar.create("ratio", "double", 0.5, null)));
    }

    // ---- events and values ----

    @Test
    public void valuesSetAddRemoveAndEventsCountOnTheEnrolledTest() throws Exception {
        ApptimizeCore core = start();
        process(core, variant(42L, "A", 1));
        onWorker(core, NOTHING); // the new results reach the metric state on the worker
        SyncManager metrics = core.getExperimentStore().metricsRecorder;
        // Read after the worker barrier, so the changes from processing are already counted and
        // only the six calls below remain.
        long version = metrics.getState().getVersion();

        core.trackEvent("purchase", EventType.CUSTOM, Collections.<String, Object>emptyMap());
        core.trackEvent("purchase", EventType.CUSTOM, Collections.<String, Object>emptyMap());
        core.setNumericValue("score", 12.5);
        core.addNumericValue("score", 1);
        core.setNumericValue("level", 7);
        core.removeValue("level");

        // Six calls, six changes: two trackEvent, three set or add, and one removeValue each raise
        // the version by one.
        assertEquals(version + 6, metrics.getState().getVersion());
        Map<String, Double> values = new HashMap<String, Double>();
        // Two purchase events count 2.0 under custom.purchase; score is 12.5 + 1 = 13.5; level is
        // gone after its removal.
        values.put("custom.purchase", 2.0);
        values.put("score", 13.5);
        // Values are kept per variant id, here 42 from process().
        assertEquals(values, metrics.getState().getGeneratedItems().get(42L).values.snapshot());
    }

    @Test
    public void valuesAndUnsentEventsSurviveARestartAndReachTheUpload() throws Exception {
        ApptimizeCore core = start(); // no upload host: nothing is taken before the restart
        process(core, variant(42L, "A", 1));
        onWorker(core, NOTHING);
        core.trackEvent("purchase", EventType.CUSTOM, Collections.<String, Object>emptyMap());
        core.setNumericValue("score", 12.5);
        // the background writes the events into SQLite and saves the metric state soon after
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // The sleep gives the delayed save time to run before the worker barrier; a shorter wait
        // could leave the state unsaved when the core is replaced.
        Thread.sleep(2500);
        onWorker(core, NOTHING);

        StubServer server = StubServer.start();
        try {
            // The restart sets the upload host to the stub server, with /v4 appended, through the
            // one property start() accepts.
            ApptimizeCore restarted = start("", server.httpUrl() + "/v4");
            // The same variant 42 is processed again so the restored values attach to it.
            process(restarted, variant(42L, "A", 1));
            onWorker(restarted, NOTHING);
            // Going to the background again sends what the first run saved.
            Robolectric.buildActivity(Activity.class).setup().pause().stop();
            onWorker(restarted, NOTHING);

            List<String> names = new ArrayList<String>();
            JSONObject body = null;
            for (StubServer.Request upload : server.uploads()) {
                if (!upload.bodyText().contains("\"events\"")) {
                    continue; // the install id's upload
                }
                body = new JSONObject(upload.bodyText());
                for (int i = 0; i < body.getJSONArray("events").length(); i++) {
                    names.add(body.getJSONArray("events").getJSONObject(i).optString("name"));
                }
            }
            // Names from every event upload are gathered, so the check passes whichever upload
            // carried them.
            assertTrue(names.toString(), names.containsAll(Arrays.asList("purchase", "score")));
            // Values come from the last upload with events: a score of 12.5 and a single purchase
            // show that the first run's state was restored.
            JSONObject values = body.getJSONObject("results").getJSONObject("generated").getJSONObject("42")
                    .getJSONObject("values");
            assertEquals(12.5, values.getDouble("score"), 0);
            assertEquals(1, values.getDouble("custom.purchase"), 0);
            onWorker(restarted, NOTHING);
            // After one more worker pass, the reader of the "secondary" context returns no unsent
            // events, so the uploaded ones are no longer pending.
            assertEquals(Collections.emptyList(), new AppContext(app(), "secondary").openReader().readUnsent());
        } finally {
            server.stop();
        }
    }

    // ---- user attributes ----

    @Test
    public void userAttributesSetReadPerGroupAndClear() throws Exception {
        ApptimizeCore core = start();
        core.setUserAttribute(AttributeGroup.USER, "age", 30);
        Map<String, Object> custom = new HashMap<String, Object>();
        custom.put("plan", "pro");
        custom.put("seats", 4);
        core.setUserAttributes(AttributeGroup.CUSTOM, custom);
        // setAttributes writes into the USER group, as the expected map with city shows.
        core.setAttributes(Collections.<String, Object>singletonMap("city", "Oslo"));

        Map<String, Object> user = new HashMap<String, Object>();
        user.put("age", 30);
        user.put("city", "Oslo");
        assertEquals(user, core.getAttributes(AttributeGroup.USER));
        assertEquals(custom, core.getAttributes(AttributeGroup.CUSTOM));

        // Setting null removes the key rather than storing a null value.
        core.setUserAttribute(AttributeGroup.USER, "age", null);
        assertEquals(Collections.singletonMap("city", "Oslo"), core.getAttributes(AttributeGroup.USER));
        // Clearing one group leaves the other intact.
        core.clearAttributes(AttributeGroup.CUSTOM);
        assertTrue(core.getAttributes(AttributeGroup.CUSTOM).isEmpty());
        assertEquals(Collections.singletonMap("city", "Oslo"), core.getAttributes(AttributeGroup.USER));

        // with metadata in force a changed attribute processes it again, an unchanged one doesn't
        process(core, variant(42L, "A", 1));
        final int[] processed = {0};
        // Added after process(), so the count starts from that tree's processing already done.
        core.addOnExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                processed[0]++;
            }
        });
        // city goes from Oslo to Rome, so the metadata is processed once more; the same value a
        // second time changes nothing, and the count stays at 1.
        core.setUserAttribute(AttributeGroup.USER, "city", "Rome");
        idleMain();
        assertEquals(1, processed[0]);
        core.setUserAttribute(AttributeGroup.USER, "city", "Rome");
        idleMain();
        assertEquals(1, processed[0]);
    }

    // ---- identity ----

    @Test
    public void setUserIdPersistsAndUnenrolls() throws Exception {
        ApptimizeCore core = start();
        process(core, variant(42L, "A", 1));
        final List<String> told = new ArrayList<String>();
        core.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                told.add("enrolled " + testInfo.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                told.add("unenrolled " + testInfo.getTestName() + " " + reason);
            }
        });

        // nanoTime makes the id unique per run, so a value stored by an earlier run cannot make
        // the assertions pass.
        String user = "alice-" + System.nanoTime();
        core.setUserId(user);
        idleMain();
        // A changed user id first unenrolls with CUSTOMER_USER_ID_CHANGED, then enrolls again in
        // the same test, in that order.
        assertEquals(Arrays.asList("unenrolled myTest CUSTOMER_USER_ID_CHANGED", "enrolled myTest"), told);
        assertEquals(user, core.getExperimentStore().getUserId());
        // The id is also stored in preferences and read back through IdentityManager.
        assertEquals(user, IdentityManager.getStoredToken(app()));

        // Setting the same id again adds no event, so told keeps its two entries.
        core.setUserId(user);
        idleMain();
        assertEquals(2, told.size());

        // the next start reads the stored user id
        assertEquals(user, start().getExperimentStore().getUserId());
    }

    @Test
    public void deviceAndInstallIdsStableAcrossRestart() throws Exception {
        // ANDROID_ID is set in Robolectric's secure settings before the start, so the device id
        // comes from it.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ApptimizeCore core = start();
        String installId = core.getInstallId();
        assertNotNull(installId);
        assertEquals("device-1", core.getDeviceId());

        ApptimizeCore restarted = start();
        // The install id is read back from storage on restart rather than made anew.
        assertEquals(installId, restarted.getInstallId());
        assertEquals("device-1", restarted.getDeviceId());
        // the install id and the user id are kept under the same (emptied) preference key
        assertEquals(installId, restarted.getExperimentStore().getUserId());
    }

    // ---- test info and history ----

    @Test
    public void testInfoListsEnrolledVariantAndHistoryEveryVariant() throws Exception {
        ApptimizeCore core = start();
        // With nothing processed, both maps are empty.
        assertTrue(core.getTestInfo().isEmpty());
        assertTrue(core.getHistory().isEmpty());

        process(core, variant(42L, "A", 1, "{\"name\":\"title\",\"type\":\"string\",\"value\":\"Hi\"}"),
                variant(43L, "B", 2));
        Map<String, ApptimizeTestInfo> info = core.getTestInfo();
        assertEquals(Collections.singleton("myTest"), info.keySet());
        // Only the enrolled variant A is listed, keyed by test name; B does not appear.
        assertEquals("A", info.get("myTest").getEnrolledVariantName());
        // Participation turns true only once a variable of the variant is read, here title with
        // value "Hi".
        assertFalse(info.get("myTest").userHasParticipated());

        assertEquals("Hi", core.getVariableValue(ApptimizeVar.create("title", "string", "Hello", null)));
        assertTrue(core.getTestInfo().get("myTest").userHasParticipated());

        Map<Long, Map<String, Object>> history = core.getHistory();
        // History, unlike test info, has an entry for each variant, 42 and 43.
        assertEquals(new java.util.HashSet<Long>(Arrays.asList(42L, 43L)), history.keySet());
        // the detail keys were emptied: the last value put under "" (the test name) is what remains
        assertEquals(Collections.singletonMap("", (Object) "myTest"), history.get(42L));
    }

    // ---- listeners ----

    @Test
    public void experimentsProcessedListenerCalledAfterProcessingUntilRemoved() throws Exception {
        ApptimizeCore core = start();
        final int[] calls = {0};
        Apptimize.OnExperimentsProcessedListener listener = new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                calls[0]++;
            }
        };
        core.addOnExperimentsProcessedListener(listener);
        idleMain();
        // Adding a listener with no metadata processed does not call it.
        assertEquals(0, calls[0]);

        process(core, variant(42L, "A", 1));
        // process() idles the main looper itself, so the call has already arrived here.
        assertEquals(1, calls[0]);

        core.removeOnExperimentsProcessedListener(listener);
        process(core, variant(44L, "C", 3));
        // After removal, processing variant 44 leaves the count at 1.
        assertEquals(1, calls[0]);
    }
}
