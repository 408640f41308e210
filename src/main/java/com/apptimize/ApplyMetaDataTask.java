/*
 * Logs a debug line under the processor tag, then passes all six stored inputs to the static
 * ExperimentProcessor.processResults, and only after that runs the completion callback on the same
 * thread. If processResults throws, the callback is skipped, because nothing catches the exception
 * in between. The processor is passed explicitly as the first argument rather than called as an
 * instance method.
 */
package com.apptimize;

import java.util.Set;

class ApplyMetaDataTask extends BaseTask
{
    private static final String LOG_MESSAGE;

    static
    {
        // Decodes the obfuscated constant.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        LOG_MESSAGE = new String(chars).intern();
    }

    final ExperimentProcessor experimentProcessor;
    final ExperimentBase       metaData;
    final ConfigUpdate         results;
    final ExperimentTree       metaMetaData;
    /**
     * This must be non-null, because run calls it without a check, unlike ApplyResultsTask.
     */
    final BaseTask             completionCallback;
    final Set                  variantsForced;
    final EvalContext          filterState;

    ApplyMetaDataTask(ExperimentProcessor experimentProcessor, ExperimentBase metaData, ConfigUpdate results,
            ExperimentTree metaMetaData, Set variantsForced, EvalContext filterState, BaseTask completionCallback)
    {
        this.experimentProcessor = experimentProcessor;
        this.metaData = metaData;
        this.results = results;
        this.metaMetaData = metaMetaData;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    public void run()
    {
        AppLog.debug(ExperimentProcessor.TAG, LOG_MESSAGE);
        // The argument order differs from the constructor's: variantsForced and filterState follow
        // metaMetaData here.
        ExperimentProcessor.processResults(experimentProcessor, metaData, results, metaMetaData, variantsForced, filterState);
        completionCallback.run();
    }

}
