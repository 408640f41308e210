/*
 * Forwards each socket callback to the ScreenTracker it was built with. Events and session start
 * go straight to its recorder, flushes and metric updates become tasks on its dispatcher, and
 * config updates are applied directly. Session end and reset both pause dispatch, and reset also
 * resets the recorder.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Implementation of {@link SocketListener}, forwarding events
 * to the {@link ScreenTracker}.
 */
class RealtimeEventListener implements SocketListener {

    final ScreenTracker screenTracker;

    RealtimeEventListener(ScreenTracker screenTracker)
    {
      this.screenTracker=screenTracker;
    }

    @Override
    public void onEventReceived(final JSONObject data)
    {
      screenTracker.recorder.handleEvent(data);
    }

    @Override
    public void onSessionStart(final JSONObject data)
    {
      screenTracker.recorder.startSession();
    }

    @Override
    public void onEventFlush(final JSONObject data)
    {
      // Flushes go through execute, while metric updates go through enqueue on the same
      // dispatcher.
      screenTracker.dispatcher.execute(new SessionTask(this,data));
    }

    @Override
    public void onSessionEnd(final JSONObject data)
    {
      screenTracker.dispatchPause();
    }

    @Override
    public void onMetricUpdate(final JSONObject data)
    {
      screenTracker.dispatcher.enqueue(new MetricTask(this,data));
    }

    @Override
    public void onConfigUpdate(final JSONObject data)
    {
      screenTracker.applyUpdate(data);
    }

    @Override
    public void onReset()
    {
      // Dispatch is paused before the recorder is reset.
      screenTracker.dispatchPause();
      screenTracker.recorder.reset();
    }
}
