/*
 * Passes each global layout callback of the view tree it is registered on to the handler of the
 * given screen tracker.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final ScreenTracker screenTracker;

    LayoutListener(final ScreenTracker screenTracker)
    {
        this.screenTracker = screenTracker;
    }

    @Override
    public void onGlobalLayout()
    {
        screenTracker.handler.onLayoutComplete();
    }
}
