/*
 * Logs the owner's key with a fixed prefix, then starts an upload through the API client held by
 * the GuidRequestTask. The upload is given the owner's key and the request's guid, and an
 * UploadCallback built around this task receives the outcome. The prefix is built once, when the
 * class loads.
 */
package com.apptimize;

class ApiClientUploadTask extends BaseTask {
    /**
     * Log prefix, set once by the static block below and never changed afterwards.
     */
    private static final String TEXT;

    static {
        // decoded with a rotating five-value XOR key
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key depends only on the character position: positions 0, 5 and 10 use the first
            // key, positions 1, 6 and 11 the second, and so on.
            switch (index % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        TEXT = new String(chars).intern();
    }

    final GuidRequestTask requestTask;

    ApiClientUploadTask(GuidRequestTask requestTask) {
        this.requestTask = requestTask;
    }

    @Override
    public void run() {
        // The verbose log is written before the upload call, so it appears even when the upload
        // fails.
        AppLog.verbose(ClientConstants.TAG, TEXT + this.requestTask.owner.key);
        // Both key and guid are read from requestTask when run() executes, not when the task is
        // built.
        this.requestTask.apiClient.upload(this.requestTask.owner.key, this.requestTask.guid, new UploadCallback(this));
    }
}
