package com.apptimize;

class OnEnvironmentTask extends BaseTask {

    final SdkContext env;
    final EventDispatcher dispatcher;

    OnEnvironmentTask(EventDispatcher dispatcher, SdkContext env) {
        this.dispatcher = dispatcher;
        this.env = env;
    }

    @Override
    public void run() {
        if (!env.getOptions().isEnabled()) {
            return;
        }

        if(dispatcher.eventSink != null) {
            dispatcher.eventSink.start();
        }
    }

}
