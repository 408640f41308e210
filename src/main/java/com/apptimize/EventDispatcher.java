/*
 * Sends the store's pending data through tasks on the scheduler taken from the queue's executor
 * config. attach sets the store and starts OnEnvironmentTask. scheduleDispatch keeps at most one
 * delayed upload waiting, dispatch submits one at once, and flush first submits a stop of the
 * metrics recorder. Every upload task calls store.uploadPendingData, which presumably calls upload
 * to post one JSON body. shutdown blocks further scheduling.
 */
package com.apptimize;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads ExperimentStore's pending data (results, attributes, history events) to the upload host, on the SDK
 * worker: soon after something was recorded, at once on dispatch() and flush().
 */
class EventDispatcher {
    private static final String TAG = EventDispatcher.class.getSimpleName();

    // the event tracker that OnEnvironmentTask starts
    final EventTracker eventSink;
    private final TaskQueue env;
    private final String uploadUrl;
    private final String appKey;
    private final long uploadInterval;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduled;
    /**
     * Once set by shutdown it is never cleared, so scheduleDispatch and dispatch stay inert
     * afterwards.
     */
    private boolean stopped = false;
    /**
     * Null until attach; an upload task that runs before then does nothing.
     */
    private ExperimentStore store;

    EventDispatcher(EventTracker eventSink, TaskQueue env, String uploadUrl, String appKey, long uploadInterval) {
        this.eventSink = eventSink;
        this.env = env;
        this.uploadUrl = uploadUrl;
        this.appKey = appKey;
        this.uploadInterval = uploadInterval;
        this.scheduler = env.getExecutorConfig().getExecutor();
    }

    void attach(ExperimentStore store) {
        this.store = store;
        scheduler.execute(new OnEnvironmentTask(this, env));
    }

    synchronized void scheduleDispatch() {
        // Coalesces requests: while a delayed upload waits or runs, isDone is false and later
        // calls add nothing. For example, with a 30000 ms interval, three recordings within five
        // seconds give one upload 30 s after the first.
        if (stopped || (scheduled != null && !scheduled.isDone())) {
            return;
        }
        scheduled = scheduler.schedule(new UploadRunnable(), uploadInterval, TimeUnit.MILLISECONDS);
    }

    synchronized void dispatch() {
        if (!stopped) {
            // An immediate upload is submitted regardless of any delayed one, so both may run.
            scheduler.execute(new UploadRunnable());
        }
    }

    // Going to the background: the metric state is saved, then uploaded.
    void flush() {
        // This task is submitted before dispatch's upload task, so the recorder's stop is queued
        // ahead of the upload.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                store.metricsRecorder.stop();
            }
        });
        dispatch();
    }

    synchronized void shutdown() {
        stopped = true;
        if (scheduled != null) {
            // cancel(false) lets an upload that has already started finish.
            scheduled.cancel(false);
        }
    }

    // Posts the data as one JSON object; the connection when the host took it (2xx), else null.
    HttpURLConnection upload(List entries, ExperimentTree tree, ConfigUpdate results, Map userAttributes,
                             Map<String, Object> attributes, long version, List events, ExperimentConfig config) {
        // With no upload URL nothing is sent and the caller sees null.
        if (uploadUrl == null) {
            return null;
        }
        try {
            final JSONObject body = new JSONObject();
            body.put("appKey", appKey);
            // JSONObject.wrap turns lists and maps into JSON arrays and objects.
            body.put("entries", JSONObject.wrap(entries));
            body.put("metadataSequence", tree.getHeader().getSequenceNumber());
            body.put("results", results.toJson());
            body.put("userAttributes", JSONObject.wrap(userAttributes));
            body.put("attributes", JSONObject.wrap(attributes));
            body.put("version", version);
            final JSONArray history = new JSONArray();
            for (Object event : events) {
                // Recorded events serialize through toJson; other items, such as JSON objects read
                // back from storage, are wrapped as they are.
                history.put(event instanceof BaseEvent ? ((BaseEvent) event).toJson() : JSONObject.wrap(event));
            }
            body.put("events", history);
            // The ids of the enrolled tests, or an empty array when there is no config.
            body.put("enrolled", config == null ? new JSONArray() : new JSONArray(config.getKeys()));

            final HttpURLConnection con = (HttpURLConnection) new URL(uploadUrl).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            final OutputStream out = con.getOutputStream();
            try {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // Dividing the status by 100 accepts any 2xx: 204 gives 2, while 404 gives 4 and
            // yields null. An accepted connection is returned open for the caller.
            return con.getResponseCode() / 100 == 2 ? con : null;
        } catch (JSONException e) {
            AppLog.errorWithThrowable(TAG, uploadUrl, e);
            return null;
        } catch (java.io.IOException e) {
            AppLog.warningWithThrowable(TAG, uploadUrl, e);
            return null;
        }
    }

    private final class UploadRunnable implements Runnable {
        @Override
        public void run() {
            // The store is read once into a local variable, so the null check and the call use the
            // same value.
            final ExperimentStore target = store;
            if (target != null) {
                target.uploadPendingData();
            }
        }
    }
}
