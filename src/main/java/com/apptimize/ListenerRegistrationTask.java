/*
 * When run, schedules a NotifyListenersTask built around this task through TaskRunner under the
 * ExperimentStore tag. That task can then reach the stored store.
 */
package com.apptimize;

class ListenerRegistrationTask extends BaseTask
{
    final ExperimentStore experimentManager;

    ListenerRegistrationTask(ExperimentStore experimentManager)
    {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run()
    {
        TaskRunner.execute(ExperimentStore.TAG, new NotifyListenersTask(this));
    }
}
