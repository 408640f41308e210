package com.apptimize;

/**
 * Told after the experiments were processed again.
 */
interface ExperimentListener {
    void onUpdate();
}
