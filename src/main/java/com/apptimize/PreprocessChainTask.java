package com.apptimize;

/**
 * Start and run a pre processor chain until its end, then execute the provided completion callback.
 */
final class PreprocessChainTask extends BaseTask
{

    final PreprocessorChain   preprocessors;
    final ExperimentBase      metaData;
    final BaseTask            completionCallback;

    PreprocessChainTask(final PreprocessorChain preprocessors, final BaseTask completionCallback, final ExperimentBase metaData)
    {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    public void run()
    {
        if (preprocessors == null) {
            completionCallback.run();
            if (Config2.mode == 0) {
                return;
            }
        }
        ((Preprocessor) preprocessors.head())
                        .onStart(metaData,
                                        ExperimentProcessor.chainCallback(metaData,
                                                        preprocessors.tail(), completionCallback));
    }
}
