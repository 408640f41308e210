package com.apptimize;

// Whether the current thread is dispatching a task queue's tasks; false until it begins.
class DispatchingFlag extends ThreadLocal<Boolean> {
    private final TaskQueue queue;

    DispatchingFlag(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    protected Boolean initialValue() {
        return false;
    }
}
