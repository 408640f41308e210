package com.apptimize;

/**
 * When the main process's property id differs from this process's, the listeners of the class read again.
 */
class ChecksumCallbackTask extends BaseTask {
    final ChecksumSyncTask task;

    ChecksumCallbackTask(ChecksumSyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.msgChecksum != task.myChecksum) {
            AppLog.warning(MessageHandler.TAG, task.name);
            task.messageHandler.getConfig().lookup(task.name).getListener().notifyChanged();
        }
    }
}
