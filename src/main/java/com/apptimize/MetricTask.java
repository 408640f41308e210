package com.apptimize;

import org.json.JSONObject;

/**
 * Applies the experiment data of a live-session message on the screen tracker's thread.
 */
class MetricTask extends BaseTask {
    final RealtimeEventListener listener;
    final JSONObject data;

    MetricTask(RealtimeEventListener listener, JSONObject data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run() {
        listener.screenTracker.applyUpdate(data);
    }
}
