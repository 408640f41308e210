/*
 * An optional data task that never produces a result of its own. When it is handed a non-null JSON
 * object, it logs a message and replaces the sync manager's state with a ConfigUpdate built from
 * that object and the task queue.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonConfigTask extends DataTask<JSONObject> {
    /**
     * Filled once by the static block below; index 0 is the task name and index 1 the log message.
     */
    private static final String[] STRINGS;

    // Decodes the string table; each character is XORed with a repeating five-value key.
    static {
        String[] encoded = new String[] {"", ""};
        int[] key = {73, 49, 42, 54, 105};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    final TaskQueue env;
    final SyncManager syncManager;

    JsonConfigTask(SyncManager syncManager, TaskQueue env) {
        this.syncManager = syncManager;
        this.env = env;
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public String getName() {
        return STRINGS[0];
    }

    @Override
    public JSONObject getResult() {
        // Always null, so this task never supplies data of its own.
        return null;
    }

    @Override
    public void setResult(JSONObject result) throws JSONException {
        // A null result is ignored, leaving the sync manager's existing state in place.
        if (result != null) {
            AppLog.info(SyncManager.tag, STRINGS[1]);
            syncManager.state = ConfigUpdate.fromJson(result, env);
        }
    }
}
