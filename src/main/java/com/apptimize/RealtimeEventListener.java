package com.apptimize;

import org.json.JSONObject;

/**
 * Implementation of {@link SocketListener}, forwarding events
 * to the {@link ScreenTracker}.
 */
class RealtimeEventListener implements SocketListener {

    final ScreenTracker screenTracker;

    private RealtimeEventListener(ScreenTracker screenTracker)
    {
      this.screenTracker=screenTracker;
    }

    @Override
    public void onEventReceived(final JSONObject data)
    {
      screenTracker.sessionHandler.handleEvent(data);
    }

    @Override
    public void onSessionStart(final JSONObject data)
    {
      screenTracker.sessionHandler.startSession();
    }

    @Override
    public void onEventFlush(final JSONObject data)
    {
      screenTracker.executor.execute(new SessionTask(this,data));
    }

    @Override
    public void onSessionEnd(final JSONObject data)
    {
      screenTracker.dispatchPause();
    }

    @Override
    public void onMetricUpdate(final JSONObject data)
    {
      screenTracker.executor.enqueue(new MetricTask(this,data));
    }

    @Override
    public void onConfigUpdate(final JSONObject data)
    {
      screenTracker.configHandler.update(data);
    }

    @Override
    public void onReset()
    {
      screenTracker.dispatchPause();
      screenTracker.sessionHandler.reset();
    }
}
