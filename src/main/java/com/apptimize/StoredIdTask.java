package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Gives out the stored id, making and storing a new random one when there is none yet.
 */
class StoredIdTask implements PrefsEditAction {
    final AtomicReference<String> result;

    StoredIdTask(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void apply(final SharedPreferences prefs, final SharedPreferences.Editor editor) {
        String id = prefs.getString(IdentityManager.strings[28], null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString(IdentityManager.strings[28], id);
        }
        result.set(id);
    }
}
