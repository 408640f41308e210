package com.apptimize;

import java.util.Iterator;

/**
 * Passes the switch task's from and to values and its onOtherProcess value to onUpdate of each
 * state listener of the experiment processor. A nonzero BaseEvent.flag stops the loop after the
 * first listener.
 */
class NotifyRangeListenersTask extends BaseTask {
    final ProcessSwitchTask switchTask;

    NotifyRangeListenersTask(ProcessSwitchTask switchTask) {
        this.switchTask = switchTask;
    }

    @Override
    public void run() {
        int flag = BaseEvent.flag;
        for (Iterator iterator = this.switchTask.experimentProcessor.stateListeners.iterator(); iterator.hasNext();) {
            StateListener listener = (StateListener) iterator.next();
            listener.onUpdate(this.switchTask.from, this.switchTask.to, this.switchTask.onOtherProcess);
            if (flag != 0) {
                break;
            }
        }
    }
}
