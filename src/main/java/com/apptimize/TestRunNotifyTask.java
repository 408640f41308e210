/*
 * Delivers one test-run event to the listener, mapping the boolean firstRun onto
 * Apptimize.IsFirstTestRun YES or NO. The test info is passed as stored, and run never reads the
 * store reference.
 */
package com.apptimize;

class TestRunNotifyTask extends BaseTask
{
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo           testInfo;
    final ExperimentStore           experimentManager;
    final boolean                     firstRun;

    TestRunNotifyTask(ExperimentStore experimentManager, Apptimize.OnTestRunListener listener,
            ApptimizeTestInfo testInfo, boolean firstRun)
    {
        this.experimentManager = experimentManager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run()
    {
        listener.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
