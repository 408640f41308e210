/*
 * Preference edit that puts the held value as a string under one of IdentityManager's string keys;
 * the prefs argument is not read.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the token that {@link IdentityManager#getStoredToken} reads back.
 */
class StoreValueTask implements PrefsEditAction {
    final String value;

    StoreValueTask(String value) {
        this.value = value;
    }

    @Override
    public void apply(final SharedPreferences prefs, final SharedPreferences.Editor editor) {
        editor.putString(IdentityManager.strings[34], value);
    }
}
