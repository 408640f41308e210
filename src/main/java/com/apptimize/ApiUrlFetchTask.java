/*
 * Fetches every URL in the stored list through the ApiClient, logging each one first under the
 * fetch tag. Each fetch gets a new ApiUrlFetchCallback built around this task, so the callback can
 * reach the client, list and hash held in the fields. The mode is read once before the loop
 * starts.
 */
package com.apptimize;

import java.util.List;

/**
 * Fetches each URL in the list through the API client.
 */
final class ApiUrlFetchTask extends BaseTask {
    private static final String LOG_PREFIX;

    static {
        // Decodes the obfuscated constant.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        LOG_PREFIX = new String(chars).intern();
    }

    final ApiClient apiClient;
    final List     urls;
    /**
     * run does not read this; the callback can reach it through the task it is given.
     */
    final String   urlsHash;

    ApiUrlFetchTask(List urls, ApiClient apiClient, String urlsHash) {
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        int mode = ClientFlags.mode;
        for (String url : (List<String>) urls) {
            AppLog.verboseForced(LogTags.FETCH, LOG_PREFIX + url);
            apiClient.fetch(url, "", new ApiUrlFetchCallback(this));
            // A nonzero mode ends the loop once the first URL has been handed to the client.
            if (mode != 0) {
                break;
            }
        }
    }
}
