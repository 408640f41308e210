package com.apptimize;

class NotifyResultsTask extends BaseTask {
    final ConfigUpdate newResultsV3;
    final ResultsManager resultsManager;

    NotifyResultsTask(ResultsManager resultsManager, ConfigUpdate newResultsV3) {
        this.resultsManager = resultsManager;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        TaskRunner.post(ResultsManager.TAG, new NotifyResultsListenersTask(this));
    }
}
