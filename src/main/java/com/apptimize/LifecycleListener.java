package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleListener implements ForegroundListener {

    final ExperimentManager experimentManager;

    LifecycleListener(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onBackground() {
        if (experimentManager.shutdown) {
            return;
        }
        experimentManager.tracker.stop();
        experimentManager.dispatcher.flush();
        experimentManager.setForegrounded(-1);
    }

    @Override
    public void onForeground(Activity activity) {
        if (experimentManager.shutdown) {
            return;
        }
        experimentManager.tracker.start();
        if (!experimentManager.trackingEnabled || AppEnvironment.isExplicitlyEnabled(activity)) {
            experimentManager.refreshAugmentations(Collections.emptyMap(), Collections.emptyMap());
        }
        experimentManager.setForegrounded(1);
    }

    @Override
    public void onResume(Activity activity) {
        if (experimentManager.shutdown) {
            return;
        }
        experimentManager.tracker.start();
        experimentManager.setForegrounded(1);
    }
}
