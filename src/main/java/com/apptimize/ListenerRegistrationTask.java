package com.apptimize;

class ListenerRegistrationTask extends BaseTask
{
    final ExperimentManager experimentManager;

    ListenerRegistrationTask(ExperimentManager experimentManager)
    {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run()
    {
        TaskRunner.execute(ExperimentManager.TAG, new NotifyListenersTask(this));
    }
}
