package com.apptimize;

/**
 * A task run on a view when its trigger happens.
 */
class ViewAction {
    private final String trigger;
    private final BaseTask task;

    ViewAction(String trigger, BaseTask task) {
        this.trigger = trigger;
        this.task = task;
    }

    String getTrigger() {
        return trigger;
    }

    BaseTask getTask() {
        return task;
    }
}
