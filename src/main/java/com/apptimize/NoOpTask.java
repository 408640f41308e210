package com.apptimize;

class NoOpTask extends BaseTask {
    final ExperimentManager experimentManager;

    NoOpTask(ExperimentManager experimentManager)
    {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run()
    {
    }
}
