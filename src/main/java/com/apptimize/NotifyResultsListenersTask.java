package com.apptimize;

import java.util.Iterator;

/**
 * Calls onChanged on each state listener of the results manager with the manager's current results
 * and the new ConfigUpdate. A nonzero BaseEvent.flag stops the loop after the first listener.
 */
class NotifyResultsListenersTask extends BaseTask {
    final NotifyResultsTask notifyTask;

    NotifyResultsListenersTask(NotifyResultsTask notifyTask) {
        this.notifyTask = notifyTask;
    }

    @Override
    public void run() {
        int flag = BaseEvent.flag;
        for (Iterator iterator = this.notifyTask.resultsManager.stateListeners.iterator(); iterator.hasNext();) {
            StateListener listener = (StateListener) iterator.next();
            listener.onChanged(this.notifyTask.resultsManager.getResults(), this.notifyTask.newResultsV3);
            if (flag != 0) {
                break;
            }
        }
    }
}
