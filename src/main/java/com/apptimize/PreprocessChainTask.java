/*
 * Calls onStart on the first preprocessor, cast to CallbackHandler, with the metadata. It also
 * passes a callback from ExperimentProcessor.chainCallback, built from the remaining preprocessors
 * and the completion callback. Moving past the first stage is left to that chained callback, while
 * a null list runs the completion callback directly.
 */
package com.apptimize;

/**
 * Start and run a pre processor chain until its end, then execute the provided completion callback.
 */
final class PreprocessChainTask extends BaseTask
{

    final PreprocessorList   preprocessors;
    final ExperimentBase      metaData;
    final BaseTask            completionCallback;

    PreprocessChainTask(final PreprocessorList preprocessors, final BaseTask completionCallback, final ExperimentBase metaData)
    {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    public void run()
    {
        if (preprocessors == null) {
            completionCallback.run();
            if (TaskFlags.mode == 0) {
                return;
            }
        }
        ((CallbackHandler) preprocessors.first())
                        .onStart(metaData,
                                        ExperimentProcessor.chainCallback(metaData,
                                                        preprocessors.rest(), completionCallback));
    }
}
