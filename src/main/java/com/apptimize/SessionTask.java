package com.apptimize;

import org.json.JSONObject;

/**
 * Applies the view changes of a live-session message on the screen tracker's thread.
 */
class SessionTask extends BaseTask {
    final RealtimeEventListener listener;
    final JSONObject data;

    SessionTask(RealtimeEventListener listener, JSONObject data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run() {
        listener.screenTracker.applyChanges(data);
    }
}
