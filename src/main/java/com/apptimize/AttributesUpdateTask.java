package com.apptimize;

class AttributesUpdateTask extends BaseTask
{
    final ExperimentManager experimentManager;
    final boolean           needAttributesUpdateEntry;
    final ConfigUpdate              results;
    final BaseTask completionCallback;

    AttributesUpdateTask(ExperimentManager experimentManager, boolean needAttributesUpdateEntry,
            ConfigUpdate results, BaseTask completionCallback)
    {
        this.experimentManager = experimentManager;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.results = results;
        this.completionCallback = completionCallback;
    }

    public void run()
    {
        ExperimentManager.refreshEnrollments(experimentManager, needAttributesUpdateEntry, results);
        completionCallback.run();
    }

}
