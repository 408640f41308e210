/*
 * When run, schedules a DatabaseWarmupTask built around this task through TaskRunner under the
 * AppContext tag.
 */
package com.apptimize;

class ParentCallbackTask extends BaseTask
{

    final AppContext owner;

    ParentCallbackTask(final AppContext owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        TaskRunner.execute(AppContext.TAG, new DatabaseWarmupTask(this));
    }

}
