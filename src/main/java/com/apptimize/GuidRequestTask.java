/*
 * Holds the GUID manager, API client and GUID. When run, it schedules an ApiClientUploadTask built
 * around this task through TaskRunner, under the GuidManager tag and the name made in the static
 * block. The upload work belongs to that nested task, which receives this task as its only
 * argument.
 */
package com.apptimize;

class GuidRequestTask extends BaseTask
{
    private static final String TASK_NAME;

    static
    {
        // Decodes the obfuscated constant.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        TASK_NAME = new String(chars).intern();
    }

    final GuidManager owner;
    final ApiClient   apiClient;
    final String      guid;

    GuidRequestTask(GuidManager owner, ApiClient apiClient, String guid)
    {
        this.owner = owner;
        this.apiClient = apiClient;
        this.guid = guid;
    }

    public void run()
    {
        TaskRunner.execute(GuidManager.TAG, new ApiClientUploadTask(this), TASK_NAME);
    }

}
