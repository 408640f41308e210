/*
 * Holds a name and two checksums for a message handler, but running it only posts a follow-up
 * callback task under the handler's tag.
 */
package com.apptimize;

class ChecksumSyncTask extends BaseTask {

    final long msgChecksum;
    final long myChecksum;
    final String name;
    final MessageHandler messageHandler;

    ChecksumSyncTask(MessageHandler messageHandler, String name, long msgChecksum, long myChecksum) {
        this.messageHandler = messageHandler;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        // The posted task is given this object, so it reads the name and checksums from here.
        TaskRunner.post(MessageHandler.TAG, new ChecksumCallbackTask(this));
    }
}
