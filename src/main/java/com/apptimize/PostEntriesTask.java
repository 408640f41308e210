package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesTask extends BaseTask {

    final SyncManager2 syncManager;

    final List postedEntries;
    final HttpURLConnection httpURLConnection;

    PostEntriesTask(SyncManager2 syncManager, List postedEntries, HttpURLConnection httpUrlConnection) {
        this.syncManager = syncManager;
        this.postedEntries = postedEntries;
        this.httpURLConnection = httpUrlConnection;
    }

    @Override
    public void run() {
        SyncManager2._access$100(syncManager);
        syncManager.handlePostedEntries(postedEntries, httpURLConnection);
    }
}
