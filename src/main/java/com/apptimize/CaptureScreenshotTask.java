/*
 * Builds the JSON for the next screenshot from the bitmap, the recorder's screen info and the view
 * hierarchy, then sends it through the HierarchyRecorder. A ScreenshotException from either step
 * schedules a retry with a delay of 200.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class CaptureScreenshotTask extends BaseTask {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final HierarchyRecorder recorder;

    CaptureScreenshotTask(HierarchyRecorder recorder, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.recorder = recorder;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            // The new index is stored only after sending succeeds. A null JSON or an exception
            // leaves screenshotIndex as it was, so an index of 3 stays 3 until a send of 4
            // completes.
            int index = this.recorder.screenshotIndex + 1;
            JSONObject json = this.recorder.buildScreenshotJson(this.shotBitmap, this.recorder.screenInfo, index, this.viewHierarchy);
            if (json == null) {
                return;
            }

            this.recorder.sendScreenshot(json);
            this.recorder.screenshotIndex = index;
        } catch (ScreenshotException e) {
            this.recorder.retryHandler.scheduleRetry(200L);
        }
    }
}
