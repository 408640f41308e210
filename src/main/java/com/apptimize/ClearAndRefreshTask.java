/*
 * Clears the owner's pending value and refreshes the owner, with both steps under this task's own
 * monitor.
 */
package com.apptimize;

class ClearAndRefreshTask extends BaseTask {
    final RefreshController refreshController;

    ClearAndRefreshTask(RefreshController refreshController) {
        this.refreshController = refreshController;
    }

    @Override
    public void run() {
        synchronized (this) {
            // Cleared first, so refresh() runs with no pending value set.
            this.refreshController.owner.pending = null;
            this.refreshController.owner.refresh();
        }
    }
}
