/*
 * Pushes the owner's configuration to each ViewBinder returned by the owner's getAllStates(). When
 * ScreenTracker.debugFlag is set, the loop stops after the first binder.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyBindersTask extends BaseTask {
    final ChangesLoadedCallback updateTask;

    NotifyBindersTask(ChangesLoadedCallback updateTask) {
        this.updateTask = updateTask;
    }

    @Override
    public void run() {
        boolean flag = ScreenTracker.debugFlag;
        for (Iterator iterator = this.updateTask.owner.getAllStates().iterator(); iterator.hasNext();) {
            ViewBinder binder = (ViewBinder) iterator.next();
            binder.updateBindings(this.updateTask.owner.configuration);
            if (flag) {
                break;
            }
        }
    }
}
