/*
 * Data task named "state" that turns the SyncManager's state into JSON and, when a stored value is
 * handed back, rebuilds the state with ConfigUpdate.fromJson using the task queue.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the {@link SyncManager}'s state and reads it back.
 */
class SyncStateTask extends DataTask<JSONObject> {
    final SyncManager syncManager;
    final TaskQueue env;

    SyncStateTask(SyncManager syncManager, TaskQueue env) {
        this.syncManager = syncManager;
        this.env = env;
    }

    @Override
    public String getName() {
        return "state";
    }

    @Override
    public JSONObject getResult() throws JSONException {
        return syncManager.getState().toJson();
    }

    @Override
    public void setResult(JSONObject result) throws JSONException {
        // A null result, for example when nothing was stored, keeps the current state.
        if (result != null) {
            // The new state is assigned under the SyncManager's monitor, so code that locks it
            // sees the state swapped as a whole.
            synchronized (syncManager) {
                syncManager.state = ConfigUpdate.fromJson(result, env);
            }
        }
    }
}
