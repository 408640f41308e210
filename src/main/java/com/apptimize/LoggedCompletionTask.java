/*
 * Writes a fixed debug line under the ExperimentProcessor tag, then runs the wrapped completion
 * callback on the same thread. The log entry therefore always comes before the callback's own
 * work. The processor field is stored but run never reads it, and the callback must be non-null.
 */
package com.apptimize;

class LoggedCompletionTask extends BaseTask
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
                    key = 56;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        LOG_MESSAGE = new String(chars).intern();
    }

    final ExperimentProcessor experimentProcessor;
    final BaseTask             completionCallback;

    LoggedCompletionTask(ExperimentProcessor experimentProcessor, BaseTask completionCallback)
    {
        this.experimentProcessor = experimentProcessor;
        this.completionCallback = completionCallback;
    }

    public void run()
    {
        AppLog.debug(ExperimentProcessor.TAG, LOG_MESSAGE);
        completionCallback.run();
    }

}
