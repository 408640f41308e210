/*
 * Does nothing when run; the store reference it keeps is never read here.
 */
package com.apptimize;

class NoOpTask extends BaseTask {
    final ExperimentStore experimentManager;

    NoOpTask(ExperimentStore experimentManager)
    {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run()
    {
    }
}
