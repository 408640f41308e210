package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells the tracker's recorder that the layout of the tracked views changed, now or after a delay.
 */
class TrackerHandler {
    final ScreenTracker tracker;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackerHandler(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    void onLayoutComplete() {
        tracker.recorder.requestUpdate();
    }

    void scheduleRetry(long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLayoutComplete();
            }
        }, delayMillis);
    }
}
