/*
 * Two hooks, each given an experiment and a task: one at start, one at finish.
 */
package com.apptimize;

public interface CallbackHandler
{
    public void onStart(final ExperimentBase experiment, final BaseTask task);
    public void onFinish(final ExperimentBase experiment, final BaseTask task);
}
