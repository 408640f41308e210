/*
 * Calls onReset on the processor's StateListeners, reaching the processor through the given
 * RegisterSyncTask and iterating its stateListeners collection directly. A nonzero mode stops
 * after the first listener.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyAllTask extends BaseTask
{

    final RegisterSyncTask task;

    NotifyAllTask(RegisterSyncTask task)
    {
        this.task = task;
    }

    public void run()
    {
        final int mode = TaskFlags.mode;
        for (Iterator iterator = task.experimentProcessor.stateListeners.iterator(); iterator.hasNext();) {
            final StateListener listener = (StateListener) iterator.next();
            listener.onReset();
            if (mode != 0)
                break;
        }
    }

}
