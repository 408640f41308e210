/*
 * When the task queue's executor config is enabled, loads unsent events into the dispatcher's
 * event sink and then starts it; a disabled config or a null sink leaves everything unchanged.
 */
package com.apptimize;

class OnEnvironmentTask extends BaseTask {

    final TaskQueue env;
    final EventDispatcher dispatcher;

    OnEnvironmentTask(EventDispatcher dispatcher, TaskQueue env) {
        this.dispatcher = dispatcher;
        this.env = env;
    }

    @Override
    public void run() {
        if (!env.getExecutorConfig().isEnabled()) {
            return;
        }

        if(dispatcher.eventSink != null) {
            // Unsent events are loaded before start, so the sink begins with its backlog already
            // in place.
            dispatcher.eventSink.loadUnsent();
            dispatcher.eventSink.start();
        }
    }

}
