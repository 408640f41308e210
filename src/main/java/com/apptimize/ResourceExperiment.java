package com.apptimize;

/**
 * Metadata that needs resources (category lists) downloaded before or after it is processed.
 */
interface ResourceExperiment {
    String getKey();
}
