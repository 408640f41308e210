package com.apptimize;

/**
 * Tells ExperimentStore's enrollment listener about each variant the user entered or left.
 */
class StateDiffCallback {
    final ExperimentStore store;

    StateDiffCallback(ExperimentStore store) {
        this.store = store;
    }

    void onEnrolled(TestDefinition test) {
        store.notifyEnrolled(test);
    }

    void onUnenrolled(TestDefinition test) {
        store.notifyUnenrolled(test, Apptimize.UnenrollmentReason.NO_LONGER_TARGETED);
    }
}
