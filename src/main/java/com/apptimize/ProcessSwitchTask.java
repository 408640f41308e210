package com.apptimize;

class ProcessSwitchTask extends BaseTask
{
    final OtherProcessCallback onOtherProcess;
    final ExperimentConfig      from;
    final ExperimentConfig      to;
    final ExperimentProcessor   experimentProcessor;

    ProcessSwitchTask(ExperimentProcessor experimentProcessor, ExperimentConfig from, ExperimentConfig to, OtherProcessCallback onOtherProcess)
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
