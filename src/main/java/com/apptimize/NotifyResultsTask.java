package com.apptimize;

/**
 * Posts a NotifyResultsListenersTask under the ExperimentProcessor tag instead of notifying
 * listeners itself; that task reads the processor and the new results from this one.
 */
class NotifyResultsTask extends BaseTask {
    final ConfigUpdate newResultsV3;
    final ExperimentProcessor resultsManager;

    NotifyResultsTask(ExperimentProcessor resultsManager, ConfigUpdate newResultsV3) {
        this.resultsManager = resultsManager;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        TaskRunner.post(ExperimentProcessor.TAG, new NotifyResultsListenersTask(this));
    }
}
