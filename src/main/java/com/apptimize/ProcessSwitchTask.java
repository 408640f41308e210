/*
 * Holds the from and to configs, the processor and a SingleUpdate. When run, it schedules a
 * NotifyRangeListenersTask built around this task through TaskRunner under the ExperimentProcessor
 * tag.
 */
package com.apptimize;

class ProcessSwitchTask extends BaseTask
{
    final SingleUpdate onOtherProcess;
    final ExperimentConfig      from;
    final ExperimentConfig      to;
    final ExperimentProcessor   experimentProcessor;

    ProcessSwitchTask(ExperimentProcessor experimentProcessor, ExperimentConfig from, ExperimentConfig to, SingleUpdate onOtherProcess)
    {
        this.experimentProcessor = experimentProcessor;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }

    @Override
    public void run()
    {
        TaskRunner.execute(ExperimentProcessor.TAG, new NotifyRangeListenersTask(this));
    }

}
