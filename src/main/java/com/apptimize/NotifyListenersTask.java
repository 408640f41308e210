package com.apptimize;

import java.util.Iterator;

/**
 * Calls onUpdate() on each experiment listener registered with the experiment manager. A nonzero
 * BaseEvent.flag stops the loop after the first listener.
 */
class NotifyListenersTask extends BaseTask {
    final ListenerRegistrationTask registrationTask;

    NotifyListenersTask(ListenerRegistrationTask registrationTask) {
        this.registrationTask = registrationTask;
    }

    @Override
    public void run() {
        int flag = BaseEvent.flag;
        for (Iterator iterator = this.registrationTask.experimentManager.experimentListeners.iterator(); iterator.hasNext();) {
            ExperimentListener listener = (ExperimentListener) iterator.next();
            listener.onUpdate();
            if (flag != 0) {
                break;
            }
        }
    }
}
