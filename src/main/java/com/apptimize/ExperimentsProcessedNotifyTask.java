/*
 * Writes a debug line, then calls onExperimentsProcessed on each listener in the given list, in
 * list order. Each element is cast to OnExperimentsProcessedListener as the loop reaches it, so an
 * element of another type throws ClassCastException at that point. Any listeners after that
 * element are then not called. The store reference is not read by run.
 */
package com.apptimize;

import java.util.List;

class ExperimentsProcessedNotifyTask extends BaseTask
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
                    key = 95;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        LOG_MESSAGE = new String(chars).intern();
    }

    final List              listenersCopy;
    final ExperimentStore experimentManager;

    ExperimentsProcessedNotifyTask(ExperimentStore experimentManager, List listenersCopy)
    {
        this.experimentManager = experimentManager;
        this.listenersCopy = listenersCopy;
    }

    @Override
    public void run()
    {
        final int mode = TaskFlags.mode;
        DebugLog.log(LOG_MESSAGE);
        for (Apptimize.OnExperimentsProcessedListener listener : (List<Apptimize.OnExperimentsProcessedListener>) listenersCopy) {
            listener.onExperimentsProcessed();
            // A nonzero mode stops the loop after the first listener.
            if (mode != 0)
                break;
        }
    }
}
