/*
 * Delivers one experiment-run event to the listener, passing the firstRun flag through. The test
 * name and description are read from the variant when run executes, not at construction. The store
 * reference is kept but never read by run.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends BaseTask
{
    final Apptimize.OnExperimentRunListener listener;
    final TestDefinition                     variant;
    final ExperimentStore                  experimentManager;
    final boolean                            firstRun;

    ExperimentRunNotifyTask(ExperimentStore experimentManager, Apptimize.OnExperimentRunListener listener,
            TestDefinition variant, boolean firstRun)
    {
        this.experimentManager = experimentManager;
        this.listener = listener;
        this.variant = variant;
        this.firstRun = firstRun;
    }

    @Override
    public void run()
    {
        listener.onExperimentRun(variant.getTestName(), variant.getDescription(), firstRun);
    }
}
