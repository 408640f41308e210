/*
 * Gathers the current configuration's experiments and asks the tracker's context to load them. A
 * ChangesLoadedCallback carries the tracker's present level on to when the loading completes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the images of the current configuration's view changes, then makes them the tracker's configuration.
 */
class RefreshTask extends BaseTask {
    final ScreenTracker tracker;
    final boolean resume;

    RefreshTask(ScreenTracker tracker, boolean resume) {
        this.tracker = tracker;
        this.resume = resume;
    }

    @Override
    public void run() {
        ExperimentConfig config = tracker.stateManager.getCurrentConfig();
        // With no current config, an empty list is loaded instead of passing null on.
        List<ExperimentInfo> experiments = config == null ? new ArrayList<ExperimentInfo>() : config.getExperiments();
        Integer level = tracker.configuration.getLevel();
        tracker.context.load(experiments, new ChangesLoadedCallback(tracker, level, experiments));
        // The flush is asked for only when resuming, right after the load is requested.
        if (resume) {
            tracker.flush();
        }
    }
}
