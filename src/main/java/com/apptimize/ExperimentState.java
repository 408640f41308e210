package com.apptimize;

/**
 * The states of an experiment.
 */
enum ExperimentState {
    RUNNING, STOPPED, PAUSED
}
