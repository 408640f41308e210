package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Passes the activity and bitmap to the recorder's processScreenshot, with null as the third
 * argument and true as the fourth.
 */
class ShowScreenshotTask extends BaseTask {
    final Bitmap shotBitmap;
    final Activity activity;
    final HierarchyRecorder recorder;

    ShowScreenshotTask(HierarchyRecorder recorder, Activity activity, Bitmap shotBitmap) {
        this.recorder = recorder;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        this.recorder.processScreenshot(this.activity, this.shotBitmap, null, true);
    }
}
