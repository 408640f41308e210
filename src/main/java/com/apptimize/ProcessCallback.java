package com.apptimize;

/**
 * ExperimentStore's listener on its ExperimentProcessor.
 */
class ProcessCallback implements StateListener {
    final ExperimentStore store;

    ProcessCallback(ExperimentStore store) {
        this.store = store;
    }

    // the enrolled variants changed: tell the enrollment listener
    @Override
    public void onUpdate(ExperimentConfig expectedConfig, ExperimentConfig currentConfig, SingleUpdate singleUpdate) {
        store.notifyTestChanges(expectedConfig, currentConfig);
    }

    // results were processed: record the enrollment snapshot, keep the results, upload, tell the listeners
    @Override
    public void onChanged(boolean initializing, ConfigUpdate results) {
        store.refreshEnrollments(false, results);
    }

    // the processor's user changed: keep the new identity with the tree
    @Override
    public void onReset() {
        store.persistUserIdentity();
    }
}
