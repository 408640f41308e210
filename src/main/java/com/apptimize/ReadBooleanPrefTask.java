/*
 * Reads a boolean preference for key, falling back to defValue when it is missing, and stores the
 * boxed result in a shared atomic reference for the caller to read. The StrictMode thread policy
 * allows disk reads only for the read itself and is put back in finally, even if the read throws.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadBooleanPrefTask extends BaseTask {

    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;
    final ComponentFactory componentFactory;
    ReadBooleanPrefTask(ComponentFactory componentFactory, AtomicReference value, Context appContext, String key, boolean defValue) {
        this.componentFactory = componentFactory;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // The previous policy is kept here so that the finally block can restore it exactly.
        StrictMode.ThreadPolicy defaultPolicy = StrictMode.allowThreadDiskReads();
        try {
            value.set(componentFactory.getPreferences(appContext).getBoolean(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(defaultPolicy);
        }
    }
}
