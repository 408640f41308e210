/*
 * Ties app lifecycle changes to an ExperimentStore. Going to the foreground or resuming starts its
 * tracker and adds one to its pending count. Going to the background stops the tracker, flushes
 * the dispatcher and subtracts one. Every callback first returns if the store has shut down.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleListener implements ForegroundListener {

    final ExperimentStore experimentManager;

    LifecycleListener(ExperimentStore experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onBackground() {
        if (experimentManager.shutdown) {
            return;
        }
        experimentManager.tracker.stop();
        experimentManager.dispatcher.flush();
        // Balances the +1 added in onForeground or onResume.
        experimentManager.adjustPendingCount(-1);
    }

    @Override
    public void onForeground(Activity activity) {
        if (experimentManager.shutdown) {
            return;
        }
        experimentManager.tracker.start();
        // Processes experiments with empty maps when tracking is disabled or the identity is
        // explicitly enabled for the activity.
        if (!experimentManager.trackingEnabled || IdentityManager.isExplicitlyEnabled(activity)) {
            experimentManager.processExperiments(Collections.emptyMap(), Collections.emptyMap());
        }
        experimentManager.adjustPendingCount(1);
    }

    @Override
    public void onResume(Activity activity) {
        if (experimentManager.shutdown) {
            return;
        }
        experimentManager.tracker.start();
        experimentManager.adjustPendingCount(1);
    }
}
