package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change to the SDK's SharedPreferences, run by {@link ComponentFactory#runTask} with the current values and an
 * editor that is committed afterwards.
 */
interface PrefsEditAction {
    void apply(SharedPreferences prefs, SharedPreferences.Editor editor);
}
