package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class CaptureScreenshotTask extends BaseTask {
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;
    final HierarchyRecorder activityMonitor;

    CaptureScreenshotTask(HierarchyRecorder activityMonitor, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.activityMonitor = activityMonitor;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        try {
            int index = this.activityMonitor.screenshotIndex + 1;
            JSONObject json = this.activityMonitor.buildScreenshotJson(this.shotBitmap, this.activityMonitor.screenInfo, index, this.viewHierarchy);
            if (json == null) {
                return;
            }

            this.activityMonitor.sendScreenshot(json);
            this.activityMonitor.screenshotIndex = index;
        } catch (ScreenshotException e) {
            this.activityMonitor.retryHandler.scheduleRetry(200L);
        }
    }
}
