/*
 * Gives the SDK one SharedPreferences file, named after its package and private to the app,
 * through a single shared instance. Reads go through getString and a ReadStringPrefTask; writes go
 * through runTask, which hands an editor to a PrefsEditAction and commits it. Disk access on the
 * calling thread is allowed under StrictMode for the duration, and the previous policy is put back
 * in a finally block even when the action throws.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Access to the SDK's SharedPreferences in the app's storage (the app keeps them loaded once read): reads and
 * edits go through here.
 */
final class ComponentFactory {
    private static final ComponentFactory instance = new ComponentFactory();

    static ComponentFactory getInstance() {
        return instance;
    }

    SharedPreferences getPreferences(final Context context) {
        return context.getApplicationContext().getSharedPreferences(
                ComponentFactory.class.getPackage().getName(), Context.MODE_PRIVATE);
    }

    /** Loads the preferences now, so that later reads don't wait for the disk. */
    void load(final Context context) {
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            // getAll forces the file to be read; its result is discarded.
            getPreferences(context).getAll();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    String getString(final Context context, final String key, final String defValue) {
        final AtomicReference value = new AtomicReference();
        // The task runs synchronously on the calling thread and leaves its result in the
        // reference, which is read right after.
        new ReadStringPrefTask(this, value, context.getApplicationContext(), key, defValue).run();
        return (String) value.get();
    }

    void putString(final Context context, final String key, final String value) {
        runTask(context, new PrefsEditAction() {
            @Override
            public void apply(final SharedPreferences prefs, final SharedPreferences.Editor editor) {
                editor.putString(key, value);
            }
        });
    }

    /**
     * Synchronized so edits from different threads commit one at a time; commit writes before
     * returning, and its boolean result is ignored.
     */
    synchronized void runTask(final Context context, final PrefsEditAction action) {
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            final SharedPreferences prefs = getPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            action.apply(prefs, editor);
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
