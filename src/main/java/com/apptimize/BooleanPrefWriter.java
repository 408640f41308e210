/*
 * Stages a single boolean under a fixed key into the release editor it is given, without reading
 * the other preferences passed in or using the component factory.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PrefsEditAction {

    final String key;
    final boolean value;
    final ComponentFactory componentFactory;

    BooleanPrefWriter(final ComponentFactory componentFactory, final String key, final boolean value) {
        this.componentFactory = componentFactory;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(final SharedPreferences prePrefs, final SharedPreferences.Editor releaseEditor) {
        // The value is only staged here; this method neither commits nor applies the editor.
        releaseEditor.putBoolean(key, value);
    }
}
