package com.apptimize;

import java.util.Iterator;

class NotifyBindersTask extends BaseTask {
    final BinderUpdateTask updateTask;

    NotifyBindersTask(BinderUpdateTask updateTask) {
        this.updateTask = updateTask;
    }

    @Override
    public void run() {
        boolean flag = ScreenTracker.debugFlag;
        for (Iterator iterator = this.updateTask.owner.getBinders().iterator(); iterator.hasNext();) {
            ViewBinder binder = (ViewBinder) iterator.next();
            binder.updateBindings(this.updateTask.owner.bindings);
            if (flag) {
                break;
            }
        }
    }
}
