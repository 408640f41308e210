/*
 * Forwards the flag and results to ExperimentStore.handleRefresh, then runs the completion
 * callback on the same thread. The callback must be non-null, and it does not run if handleRefresh
 * throws.
 */
package com.apptimize;

class AttributesUpdateTask extends BaseTask
{
    final ExperimentStore experimentManager;
    final boolean           needAttributesUpdateEntry;
    final ConfigUpdate              results;
    final BaseTask completionCallback;

    AttributesUpdateTask(ExperimentStore experimentManager, boolean needAttributesUpdateEntry,
            ConfigUpdate results, BaseTask completionCallback)
    {
        this.experimentManager = experimentManager;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.results = results;
        this.completionCallback = completionCallback;
    }

    public void run()
    {
        experimentManager.handleRefresh(needAttributesUpdateEntry, results);
        completionCallback.run();
    }

}
