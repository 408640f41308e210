package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The values the app keeps in its default SharedPreferences, for targeting and the APP_RELEASE attributes.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public Map<String, Object> read() {
        return new HashMap<String, Object>(preferences.getAll());
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public Object get(String key) {
        return preferences.getAll().get(key);
    }
}
