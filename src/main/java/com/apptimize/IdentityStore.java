package com.apptimize;

import android.content.Context;

import java.util.Timer;

/**
 * Schedules the SDK's delayed work on the worker, and knows the user identity the kept experiment tree belongs to.
 */
public class IdentityStore {
    private final Context context;
    private final SessionData worker;

    public IdentityStore(Context context, SessionData worker) {
        this.context = context.getApplicationContext();
        this.worker = worker;
    }

    public DelayedTask create(BaseTask task) {
        return new DelayedTask(worker, task);
    }

    public DelayedTask register(BaseTask task) {
        return new DelayedTask(worker, task);
    }

    public Timer newTimer() {
        return new Timer(true);
    }

    public String getIdentity() {
        return IdentityManager.getStoredToken(context);
    }
}
