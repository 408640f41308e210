/*
 * Runs the SDK's network paths end to end under Robolectric against a local StubServer that serves
 * HTTP and a websocket gateway. Each test calls start, which writes the app key, the server's HTTP
 * base and, for live sessions, its websocket URL into the application's manifest metadata, clears
 * the static Apptimize.core and apiGuard, and runs ApptimizeStarter.init so the SDK starts from
 * nothing. Tests then wait on the session executor (awaitWorker) or by polling (await) before
 * checking the requests the server recorded, the log, or the SDK's state. The teardown idles the
 * main looper, resets the websocket transport, disables the SDK and clears the same statics so no
 * test sees another's SDK.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The network jobs against the stand-in servers (StubServer), each from the start. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The app key written into the metadata; uploads must carry it as appKey, and the install-id
     * upload uses it as the JSON key holding the install id.
     */
    private static final String KEY = "network-test-key";

    private Application app;
    private StubServer server;
    /**
     * Set by start from Apptimize.core; it stays null in a test that never starts, which the
     * teardown checks before touching the tracker.
     */
    private ApptimizeCore core;

    /**
     * A fresh server for every test, so its recorded requests and websocket handshakes count only
     * that test's traffic.
     */
    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
    }

    @After
    public void stop() throws Exception {
        // Idling first lets callbacks already posted to the main looper run before the transport
        // is reset and the SDK disabled.
        ShadowLooper.idleMainLooper();
        if (core != null && core.getTracker() != null) {
            core.getTracker().transport.reset();
        }
        Apptimize.disable();
        // Undoes a debuggable(true) from the test so the cached flag and SdkState don't carry into
        // the next one.
        debuggable(false);
        // Clearing the statics after disable makes the next start build a new core instead of
        // finding this one.
        Apptimize.core = null;
        Apptimize.apiGuard = null;
        server.stop();
    }

    /**
     * Without a live session no gateway URL is set, so no websocket is opened; the properties URL
     * is the server's /v4 path, which both the metadata download and the uploads hit.
     */
    private void start(boolean liveSession) {
        Bundle metaData = new Bundle();
        metaData.putString(Apptimize.APP_KEY, KEY);
        metaData.putString(Apptimize.PROPERTY_PREFIX, server.httpUrl() + "/v4");
        if (liveSession) {
            metaData.putString(Apptimize.GATEWAY_URL, server.wsUrl());
        }
        app.getApplicationInfo().metaData = metaData;
        // Nulling the statics before init forces ApptimizeStarter.init to build a new core, which
        // is read back afterwards.
        Apptimize.core = null;
        Apptimize.apiGuard = null;
        ApptimizeStarter.init();
        core = Apptimize.core;
    }

    /**
     * Clears IdentityManager's cached static by reflection so the next read recomputes it; for
     * true the FLAG_DEBUGGABLE bit is ORed into the application info so that recomputation sees a
     * debuggable build, for false SdkState.debuggable is cleared directly.
     */
    private void debuggable(boolean debuggable) throws ReflectiveOperationException {
        Field cached = IdentityManager.class.getDeclaredField("debuggable");
        cached.setAccessible(true);
        cached.set(null, null);
        if (debuggable) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        } else {
            SdkState.debuggable = false;
        }
    }

    /**
     * Queues an empty task on the session executor and blocks on it, so work queued earlier has
     * run when the executor runs tasks in submission order; after ten seconds get throws
     * TimeoutException and the test fails.
     */
    private void awaitWorker() throws Exception {
        core.getSessionState().getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls every 20 ms for up to 10 000 ms; the condition is checked before the deadline, so one
     * already true returns at once, and past the deadline the assertion fails with "timed out".
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // Metadata as ExperimentMetadata.parse would make it; with the emptied keys no download parses.
    private static ExperimentMetadata metadata(String name, String trackingKey) throws Exception {
        // Builds through the private eleven-argument constructor by reflection: the ints 4 and 1
        // fill the int slots, the name and a one-item tracking-key list fill theirs, segment rule
        // and action list come from empty JSON, and the other lists are empty.
        Constructor<ExperimentMetadata> make = ExperimentMetadata.class.getDeclaredConstructor(int.class, String.class,
                int.class, List.class, List.class, SegmentRule.class, ActionList.class, List.class, List.class,
                List.class, List.class);
        make.setAccessible(true);
        JSONObject none = new JSONObject();
        List<Object> empty = Collections.emptyList();
        return make.newInstance(4, name, 1, empty, Collections.singletonList(trackingKey),
                SegmentRule.fromJson(none, null), ActionList.fromJson(none, null), empty, empty, empty, empty);
    }

    /**
     * The metadata GET gets a body that reaches the version check and throws ConfigException; the
     * test checks the error is logged and nothing is applied or stored.
     */
    @Test
    public void metadataDownloadEndsInConfigException() throws Exception {
        server.putResource("/v4", "{\"\":3}".getBytes(), "application/json"); // the version check reads the emptied key
        debuggable(true); // a debuggable build logs the SDK's errors
        start(false);
        // Two requests are awaited: once the uploads are removed, the first one left is the
        // metadata download.
        List<StubServer.Request> requests = server.awaitRequests(2, 10000);
        requests.removeAll(server.uploads()); // the start's GUID upload
        StubServer.Request download = requests.get(0);
        // Response handling runs on the session executor, so the log and the store are checked
        // only after it drains.
        awaitWorker();

        assertEquals("GET", download.method);
        assertEquals("/v4", download.path);
        boolean logged = false;
        // Any ERROR entry under SyncRunner's tag carrying a ConfigException counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SyncRunner.TAG)) {
            logged |= item.type == Log.ERROR && item.throwable instanceof ConfigException;
        }
        assertTrue(logged);
        assertFalse(SyncRunner.isApplied());
        // A failed download leaves neither a current state nor a latest version behind.
        assertNull(core.getExperimentStore().getCurrentState());
        assertNull(core.getExperimentStore().getLatestVersion());
    }

    @Test
    public void missingMetadataIsAskedTwice() throws Exception {
        start(false); // the stand-in holds no metadata: 404 (the third request is the GUID upload)
        // After the worker settles the count is still 3, so no further metadata request follows
        // the second 404.
        assertEquals(3, server.awaitRequests(3, 10000).size());
        awaitWorker();
        assertEquals(3, server.requests().size());
        assertFalse(SyncRunner.isApplied());
    }

    @Test
    public void trackedEventReachesUploadWhenAppGoesToBackground() throws Exception {
        start(false);
        // Waiting for the start's three requests first means the later upload count starts from a
        // quiet server.
        server.awaitRequests(3, 10000);
        awaitWorker();
        ExperimentStore store = core.getExperimentStore();
        // processed as ResponseHandlingTask hands on parsed metadata
        store.recordEventWithCallback(metadata("checkout", "purchase"), null, "etag-1", null);
        // The current state is checked only after the worker drains, since the recorded event's
        // work is queued there.
        awaitWorker();
        assertNotNull(store.getCurrentState());

        // setup() brings the activity to resumed, giving the SDK a foreground; pausing and
        // stopping it later is what sends the app to the background.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        core.trackEvent("purchase", EventType.CUSTOM, Collections.<String, Object>singletonMap("amount", 3));
        // Counted after the event is tracked but before the activity stops, so a rise shows the
        // move to the background made the upload.
        int before = server.uploads().size();
        screen.pause().stop();
        awaitWorker();

        List<StubServer.Request> uploads = server.uploads();
        assertTrue(uploads.size() > before);
        // The newest upload is the one made on backgrounding; its body must hold the app key and
        // an events array with an entry named purchase.
        StubServer.Request upload = uploads.get(uploads.size() - 1);
        assertEquals("POST", upload.method);
        JSONObject body = new JSONObject(upload.bodyText());
        assertEquals(KEY, body.getString("appKey"));
        JSONArray events = body.getJSONArray("events");
        boolean purchase = false;
        for (int i = 0; i < events.length(); i++) {
            purchase |= "purchase".equals(events.getJSONObject(i).optString("name"));
        }
        assertTrue(body.toString(), purchase);
        // A second drain lets the upload's completion clear the tracker's pending events.
        awaitWorker();
        assertFalse(store.tracker.hasPending());
    }

    @Test
    public void installGuidIsUploadedAtStart() throws Exception {
        start(false);
        await(() -> !server.uploads().isEmpty());
        StubServer.Request upload = server.uploads().get(0);
        assertEquals("/v4", upload.path);
        // The install id is sent as the value under the app key, POSTed to /v4.
        assertEquals(core.getInstallId(), new JSONObject(upload.bodyText()).getString(KEY));
    }

    @Test
    public void hubServiceGivesTheMainHubToAnotherProcessThatRegisters() throws Exception {
        start(false);
        // onBind must return the main hub's messenger binder, so a second process binding the
        // service reaches that same hub.
        IBinder binder = Robolectric.setupService(MessageHubService.class).onBind(null);
        assertSame(Apptimize.hub.getMessenger().getBinder(), binder);
        // The MessageHandler built on that binder plays the other process; getMessenger starts its
        // registration, and the hub's answer arrives as onActive, releasing the latch.
        MessageHandler guest = new MessageHandler(core.getSessionState(), new Messenger(binder));
        final CountDownLatch owner = new CountDownLatch(1); // the hub's answer to the registered guest
        guest.statusListener = new MessageHandler.StatusListener() {
            public void onActive() {
                owner.countDown();
            }

            public void onInactive() {
            }
        };
        guest.getMessenger();
        assertTrue(owner.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void liveSessionConnectsInForegroundAndTakesTextMessages() throws Exception {
        start(true);
        final SyncClient client = core.getTracker();
        assertEquals(SessionState.DISCONNECTED, client.transport.state); // held back until an activity shows

        // Showing an activity lets the transport open; the server then sees a websocket handshake
        // and the client reports connected.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(server.awaitWsOpen(10000));
        await(client::isConnected);

        final HierarchyRecorder recorder = ((RealtimeEventListener) client.handler).screenTracker.recorder;
        // Set to 5 so that a return to 0 after the text message proves the message was handled.
        recorder.screenshotIndex = 5;
        server.wsSendText("{}"); // type "" : flush and reset the session's screen recording
        await(() -> recorder.screenshotIndex == 0);
        assertTrue(client.isConnected());

        // sending back fails: CryptoUtils.compress uses the emptied charset name (logged, nothing sent);
        // a gzip'd message from the gateway is dropped for the same reason when decoded
        client.sendCommand(new JSONObject().put("reply", 1));
        // Set to 5 again; since it is still 5 at the end, neither the binary frame nor the
        // unknown-type message reset the recording.
        recorder.screenshotIndex = 5;
        server.wsSendBinary("{}");
        server.wsSendText("{\"\":\"unknown\"}"); // an unknown type closes the session for good
        // The transport must reach DISCONNECTED and the server must see no open socket;
        // awaitWsOpen(0) checks without waiting.
        await(() -> client.transport.state == SessionState.DISCONNECTED);
        await(() -> !server.awaitWsOpen(0));
        assertEquals(5, recorder.screenshotIndex);
        assertEquals(Collections.emptyList(), server.wsFrames());
    }

    @Test
    public void liveSessionClosesInBackgroundAndReopensInForeground() throws Exception {
        start(true);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(server.awaitWsOpen(10000));
        await(core.getTracker()::isConnected);

        // Backgrounding closes the socket; the sleep that follows outlasts the reconnect delay, so
        // any reopening would show as a second handshake.
        screen.pause().stop();
        await(() -> !server.awaitWsOpen(0));
        Thread.sleep(3500); // the reconnect delay
        assertEquals(1, server.wsHandshakes().size());
        assertFalse(core.getTracker().isConnected());

        // Coming back to the foreground opens a new socket, counted as the second handshake.
        screen.start().resume();
        assertTrue(server.awaitWsOpen(10000));
        assertEquals(2, server.wsHandshakes().size());
    }

    @Test
    public void liveSessionDroppedByTheGatewayStaysClosedInBackground() throws Exception {
        start(true);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // The transport is read once and its state field polled directly.
        final WebSocketClient socket = core.getTracker().transport;
        await(socket::isConnected);
        server.stop(); // the gateway goes away: a reconnect is pending
        await(() -> socket.state == SessionState.RECONNECT_PENDING);
        screen.pause().stop();
        // Runs the main-looper work posted by the stop, which must cancel the pending reconnect.
        ShadowLooper.idleMainLooper();
        assertEquals(SessionState.DISCONNECTED, socket.state); // else the timer opens it again
    }

    @Test
    public void everyPendingErrorEventGoesToTheListener() throws Exception {
        // A debuggable build, with AppLog enabled around the flush, makes the transport's warnings
        // reach ShadowLog.
        debuggable(true);
        start(true);
        // Both reports are made before any listener is set, so they wait in ErrorReporter's
        // pending events.
        ErrorReporter.report("error", "title", "pending-first", null);
        ErrorReporter.report("error", "title", "pending-second", null);
        // the socket is not open yet: each event it is given is logged as a warning
        ErrorReporter.setListener(core.getTracker().transport);
        AppLog.enabled = true;
        // The finally turns AppLog off and detaches the listener even if the flush throws, so
        // neither leaks into later tests.
        try {
            ErrorReporter.flushPending();
        } finally {
            AppLog.enabled = false;
            ErrorReporter.clearListener();
        }
        // The messages under the transport's tag are joined; both reports must appear, so
        // flushPending hands on each pending event and not just the newest.
        String given = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(WebSocketClient.logTag)) {
            given += item.msg;
        }
        assertTrue(given, given.contains("pending-first") && given.contains("pending-second"));
    }

    @Test
    public void imageIsDownloadedOnceAndCached() throws Exception {
        // A 3x2 PNG is served; the width 3 is checked after decoding.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.putImage("/img/a.png", png.toByteArray());
        start(false);
        // The screen tracker's context is the ImageLoader under test.
        final ImageLoader images = ViewsTest.screenTracker(core.getExperimentStore()).context;
        final URI uri = URI.create(server.httpUrl() + "/img/a.png");
        final URI missing = URI.create(server.httpUrl() + "/img/none.png"); // the stand-in holds nothing there: 404
        // One change with two image requests: the background points at the served PNG, the
        // foreground at a path that returns 404.
        JSONObject change = new JSONObject().put("components", new JSONArray()).put("requests", new JSONArray()
                .put(new JSONObject().put("attribute", DrawableHooks.BACKGROUND)
                        .put("value", new JSONObject().put(ParserFactory.URL, uri.toString())))
                .put(new JSONObject().put("attribute", DrawableHooks.FOREGROUND)
                        .put("value", new JSONObject().put(ParserFactory.URL, missing.toString()))));
        final List<ExperimentInfo> changes = ExperimentInfo.fromJson(new JSONArray().put(change));

        // the metadata preprocessor's route (ImageLoader.load compares the scheme with emptied names and fetches nothing)
        final ExperimentBase withImage = new ExperimentMetadata() {
            @Override
            public List<ExperimentInfo> collectSegments() {
                return changes;
            }
        };
        final BaseTask nothing = new BaseTask() {
            @Override
            public void run() {
            }
        };
        // Two rounds on the session executor, each awaited: the first downloads, the second must
        // find the file already cached.
        for (int round = 0; round < 2; round++) {
            core.getSessionState().getExecutor().submit(() -> images.onFinish(withImage, nothing)).get(10, TimeUnit.SECONDS);
        }
        int fetches = 0;
        for (StubServer.Request request : server.requests()) {
            fetches += request.path.equals("/img/a.png") ? 1 : 0;
        }
        assertEquals(1, fetches); // the second round reads the file cache
        // The 404 URL gets no drawable; the served one decodes to width 3, and its file in the
        // Downloader cache directory holds the exact PNG bytes.
        assertFalse(images.drawableCache.containsKey(missing)); // skipped
        BitmapDrawable drawable = (BitmapDrawable) images.drawableCache.get(uri);
        assertEquals(3, drawable.getBitmap().getWidth());
        File cached = new File(Downloader.directoryOf(app.getCacheDir()), images.downloader.fileNameFor(uri));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(cached.toPath()));
    }
}
