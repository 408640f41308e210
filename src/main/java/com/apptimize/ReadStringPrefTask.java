/*
 * Reads a string preference for key, falling back to defValue when it is missing, and stores the
 * result in a shared atomic reference for the caller. The StrictMode policy is relaxed to allow
 * disk writes, which in Android also allows disk reads, and is restored in finally.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadStringPrefTask extends BaseTask {

    final AtomicReference value;
    final Context appContext;
    final String key;
    final String defValue;
    final ComponentFactory componentFactory;
    ReadStringPrefTask(ComponentFactory componentFactory, AtomicReference value, Context appContext, String key, String defValue) {
        this.componentFactory = componentFactory;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // The previous policy is kept here so that the finally block can restore it even when the
        // read throws.
        StrictMode.ThreadPolicy defaultPolicy = StrictMode.allowThreadDiskWrites();
        try {
            value.set(componentFactory.getPreferences(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(defaultPolicy);
        }
    }
}
