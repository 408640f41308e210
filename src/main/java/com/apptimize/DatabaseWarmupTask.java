/*
 * Opens the owner's writable database ahead of use and raises the owner's openingDatabase flag
 * while the open is in progress.
 */
package com.apptimize;

class DatabaseWarmupTask extends BaseTask {

    final ParentCallbackTask parent;

    DatabaseWarmupTask(ParentCallbackTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.owner.openingDatabase = true;
        // The finally clears the flag even when opening the database throws.
        try {
            parent.owner.getWritableDatabase();
        } finally {
            parent.owner.openingDatabase = false;
        }
    }
}
