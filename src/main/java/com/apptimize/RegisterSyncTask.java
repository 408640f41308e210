/*
 * When run, schedules a NotifyAllTask through TaskRunner under the processor tag; that task calls
 * onReset on this processor's state listeners.
 */
package com.apptimize;

class RegisterSyncTask extends BaseTask
{
    final ExperimentProcessor experimentProcessor;

    RegisterSyncTask(ExperimentProcessor experimentProcessor)
    {
        this.experimentProcessor = experimentProcessor;
    }

    public void run()
    {
        TaskRunner.execute(ExperimentProcessor.TAG, new NotifyAllTask(this));
    }

}
