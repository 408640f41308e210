/*
 * Builds an activity monitor on whichever thread runs the task and publishes it through a shared
 * atomic reference, which another thread can then read.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class CreateManagerTask extends BaseTask {

    final Context appContext;
    final Context ctx;
    final AtomicReference managerReference;

    CreateManagerTask(final Context appContext, final Context ctx, final AtomicReference managerReference) {
        this.appContext = appContext;
        this.ctx = ctx;
        this.managerReference = managerReference;
    }

    /**
     * appContext must be an Application, or the cast throws and the reference stays unset; the
     * monitor is given ctx's class loader, not one from appContext.
     */
    @Override
    public void run() {
        // create manager object
        final ActivityMonitor manager = new ActivityMonitor((Application) appContext, ctx.getClassLoader());

        managerReference.set(manager);
    }
}
