package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ShowScreenshotTask extends BaseTask {
    final Bitmap shotBitmap;
    final Activity activity;
    final HierarchyRecorder activityMonitor;

    ShowScreenshotTask(HierarchyRecorder activityMonitor, Activity activity, Bitmap shotBitmap) {
        this.activityMonitor = activityMonitor;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        this.activityMonitor.processScreenshot(this.activity, this.shotBitmap, null, true);
    }
}
