/*
 * Flushes the tracker's batcher, then passes the posted entries and the HTTP connection they were
 * sent on to the tracker, in that order.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesTask extends BaseTask {

    final EventTracker tracker;

    final List postedEntries;
    final HttpURLConnection httpURLConnection;

    PostEntriesTask(EventTracker tracker, List postedEntries, HttpURLConnection httpUrlConnection) {
        this.tracker = tracker;
        this.postedEntries = postedEntries;
        this.httpURLConnection = httpUrlConnection;
    }

    @Override
    public void run() {
        EventTracker.flushBatcher(tracker);
        tracker.handlePostedEntries(postedEntries, httpURLConnection);
    }
}
