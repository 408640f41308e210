/*
 * Forwards each scroll change of the observed view tree to the tracker's handler as a completed
 * layout, so scrolling leads to the same onLayoutComplete call as a layout pass.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ScreenTracker screenTracker;

    ScrollListener(ScreenTracker screenTracker) {
        this.screenTracker = screenTracker;
    }

    @Override
    public void onScrollChanged() {
        screenTracker.handler.onLayoutComplete();
    }
}
