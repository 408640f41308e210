/*
 * Captures the current activity's screen for a live session. requestUpdate schedules one capture
 * through the monitor, draws the root view into a bitmap and hands it to ShowScreenshotTask.
 * processScreenshot records the capture state and describes the views through the tracker; when
 * sending, it queues encoding on one background thread, where buildScreenshotJson compresses the
 * image to PNG and packs it with the label, index, hierarchy and last update for sendScreenshot.
 * startSession turns capture on, reset turns it off and clears the session data, and the flags are
 * guarded by the recorder's own lock.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the live session the screen of the current activity: a screenshot with the view hierarchy,
 * each time the session starts or the views change; asks the session for the images it serves.
 */
class HierarchyRecorder {
    static final String TAG = HierarchyRecorder.class.getSimpleName();
    static final String LABEL = "label";
    static final String INDEX = "index";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    static final String SCALE = "scale";
    static final String IMAGE = "image";
    static final String VIEWS = "views";
    static final String UPDATE = "update";
    static final String IMAGE_REQUEST = "imageRequest";
    static final String PNG_PREFIX = "data:image/png;base64,";

    final ScreenTracker tracker;
    private final SyncClient syncClient;
    final IdentityStore scheduler;
    private final NetworkMonitor monitor;
    final TrackerHandler retryHandler;
    /**
     * A single thread means encodings run in the order they were queued, and only one bitmap is
     * compressed at a time.
     */
    private final ExecutorService encoder = Executors.newSingleThreadExecutor();

    /**
     * Returned to 0 by reset at the end of a session.
     */
    int screenshotIndex = 0;
    CaptureState screenInfo;
    private boolean active = false;
    /**
     * True from the moment a capture is scheduled until it starts running, so requests made in
     * between are folded into that one capture.
     */
    private boolean pending = false;
    private String label;
    private JSONObject lastUpdate;

    HierarchyRecorder(ScreenTracker tracker, SyncClient syncClient, IdentityStore scheduler, NetworkMonitor monitor) {
        this.tracker = tracker;
        this.syncClient = syncClient;
        this.scheduler = scheduler;
        this.monitor = monitor;
        this.retryHandler = tracker.handler;
    }

    synchronized void startSession() {
        active = true;
        // A session that starts gets a screenshot right away, without waiting for a view change.
        requestUpdate();
    }

    synchronized void reset() {
        active = false;
        screenshotIndex = 0;
        label = null;
        lastUpdate = null;
    }

    synchronized void setLabel(String label) {
        this.label = label;
    }

    synchronized void applyUpdate(JSONObject update) {
        // The update is kept and sent with every later screenshot until reset clears it.
        lastUpdate = update;
        requestUpdate();
    }

    // An event of the session: an image it serves is handed to the image loader.
    void handleEvent(JSONObject data) {
        tracker.context.handleResponse(data);
    }

    // Asks the session for an image it serves.
    void requestImage(URI uri) {
        // Without a sync client there is no session to ask, so the request is dropped.
        if (syncClient == null) {
            return;
        }
        try {
            JSONObject command = new JSONObject();
            command.put(IMAGE_REQUEST, uri.toString());
            syncClient.sendCommand(command);
        } catch (JSONException e) {
            AppLog.warningWithThrowable(TAG, String.valueOf(uri), e);
        }
    }

    // Takes a screenshot of the current activity on the main thread, once per batch of changes.
    synchronized void requestUpdate() {
        // Nothing is scheduled outside a session, without a client, or while a capture is already
        // waiting.
        if (!active || syncClient == null || pending) {
            return;
        }
        pending = true;
        monitor.schedule(new BaseTask() {
            @Override
            public void run() {
                // The task runs on another thread, so the flag is cleared under the recorder's
                // lock. It is cleared before capturing, so a change during the capture schedules a
                // new one rather than being lost.
                synchronized (HierarchyRecorder.this) {
                    pending = false;
                }
                Activity activity = monitor.getActivity();
                // The app may have no activity in front when the task runs; in that case nothing
                // is taken.
                if (activity == null) {
                    return;
                }
                Bitmap bitmap = capture(ViewUtils.getRootView(activity));
                if (bitmap != null) {
                    new ShowScreenshotTask(HierarchyRecorder.this, activity, bitmap).run();
                }
            }
        });
    }

    private static Bitmap capture(View root) {
        // A view that is not yet laid out has zero size, and createBitmap rejects a zero width or
        // height, so no bitmap is made.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view tree as it stands into a full-size ARGB bitmap at 4 bytes a pixel. For
        // example, a 1080 by 1920 root needs 8,294,400 bytes.
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Describes the activity's views and, when asked to send, encodes and sends the screenshot in the background.
    void processScreenshot(Activity activity, Bitmap bitmap, CaptureState state, boolean send) {
        if (state == null) {
            state = new CaptureState(this);
        }
        // The bounds always match the bitmap, so the width and height sent later are the bitmap's
        // own.
        state.bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        state.dirty = true;
        screenInfo = state;
        JSONArray hierarchy;
        try {
            hierarchy = tracker.describeViews(activity);
        } catch (JSONException e) {
            AppLog.warningWithThrowable(TAG, activity.getClass().getName(), e);
            // If the views can't be described, nothing is sent and the bitmap is dropped, though
            // screenInfo already holds the new state.
            return;
        }
        if (send) {
            encoder.execute(new CaptureScreenshotTask(this, bitmap, hierarchy));
        }
    }

    /**
     * Runs on the encoder thread and holds the recorder's lock, so the label and last update are
     * read consistently with setLabel, applyUpdate and reset. It returns null when the session
     * ended after the capture was queued.
     */
    synchronized JSONObject buildScreenshotJson(Bitmap bitmap, CaptureState state, int index, JSONArray hierarchy) throws ScreenshotException {
        if (!active) {
            return null;
        }
        state.output = new java.io.ByteArrayOutputStream();
        // compress returns false when it cannot encode; the quality of 100 is ignored for PNG,
        // which is lossless.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, state.output)) {
            throw new ScreenshotException(TAG, null);
        }
        try {
            JSONObject json = new JSONObject();
            json.put(LABEL, label);
            json.put(INDEX, index);
            json.put(WIDTH, state.bounds.width());
            json.put(HEIGHT, state.bounds.height());
            json.put(SCALE, state.scale);
            // The PNG bytes become a data URI, and NO_WRAP keeps the Base64 text on one line.
            json.put(IMAGE, PNG_PREFIX + Base64.encodeToString(state.output.toByteArray(), Base64.NO_WRAP));
            json.put(VIEWS, hierarchy);
            json.put(UPDATE, lastUpdate);
            // Cleared only once the JSON has been built in full.
            state.dirty = false;
            return json;
        } catch (JSONException e) {
            throw new ScreenshotException(TAG, e);
        }
    }

    void sendScreenshot(JSONObject json) {
        // Needs a sync client; requestUpdate never schedules a capture without one.
        syncClient.sendCommand(json);
    }
}
