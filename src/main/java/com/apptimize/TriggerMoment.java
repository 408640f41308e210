package com.apptimize;

/**
 * When resources are loaded for an experiment: before or after its metadata is processed.
 */
enum TriggerMoment {
    ON_START,
    ON_FINISH
}
