package com.apptimize;

import java.util.Set;

/**
 * Works out the URLs of the resources a resource experiment needs.
 */
interface ExperimentHandler {
    Set<String> resolve(ResourceExperiment experiment) throws ResolveException;
}
