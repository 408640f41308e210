/*
 * Runs the session steps' ten setup stages in a fixed order, from prepare through finishSetup, on
 * the thread that runs the task.
 */
package com.apptimize;

class RunAllStepsTask extends BaseTask {

    final SessionSteps steps;

    RunAllStepsTask(SessionSteps steps) {
        this.steps = steps;
    }

    @Override
    public void run() {
        int counter = SessionSteps.flowCounter;
        steps.prepare();
        steps.loadState();
        steps.restoreSettings();
        steps.initStorage();
        steps.initHandlers();
        steps.registerCallbacks();
        steps.startServices();
        steps.applyConfiguration();
        steps.notifyReady();
        steps.finishSetup();
        // The counter is set from the value read before the steps, so any change the steps make to
        // it is overwritten when the flag is set.
        if(SessionData.flowFlag) SessionSteps.flowCounter = counter + 1;
    }

}
