/*
 * Caches the device and app details as a plain map copied from the JSON device info. getDetails
 * builds the map on first use, and load rebuilds it whenever called. Both methods lock the
 * instance, so a reader never sees a map that load is still filling.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and app details targeting is evaluated with; load() reads them again.
 */
class PlatformInfo {
    private static final String TAG = PlatformInfo.class.getSimpleName();

    private final Context context;
    private Map<String, Object> details;

    PlatformInfo(Context context) {
        this.context = context;
    }

    synchronized void load() {
        final Map<String, Object> result = new HashMap<String, Object>();
        try {
            final JSONObject info = IdentityManager.buildDeviceInfo(context, false);
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                result.put(key, info.get(key));
            }
        } catch (JSONException e) {
            // A failed read keeps the keys copied so far, and that partial map still replaces the
            // old one below.
            AppLog.errorWithThrowable(TAG, TAG, e);
        }
        details = result;
    }

    synchronized Map<String, Object> getDetails() {
        if (details == null) {
            load();
        }
        return details;
    }
}
