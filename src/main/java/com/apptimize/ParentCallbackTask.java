package com.apptimize;

class ParentCallbackTask extends BaseTask
{

    final ParentManager parent;

    ParentCallbackTask(final ParentManager parent)
    {
        this.parent = parent;
    }

    public void run()
    {
        TaskRunner.execute(ParentManager.TAG, new DatabaseWarmupTask(this));
    }

}
