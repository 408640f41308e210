package com.apptimize;

/**
 * A task bound to the views a binding set selects.
 */
class BindingEntry {
    private final BaseTask task;

    BindingEntry(BaseTask task) {
        this.task = task;
    }

    BaseTask getTask() {
        return task;
    }

    @Override
    public String toString() {
        return String.valueOf(task);
    }
}
