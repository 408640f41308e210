package com.apptimize;

class DatabaseWarmupTask extends BaseTask {

    final ParentCallbackTask parent;

    DatabaseWarmupTask(ParentCallbackTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.owner.openingDatabase = true;
        parent.owner.getWritableDatabase();
        parent.owner.openingDatabase = false;
    }
}
