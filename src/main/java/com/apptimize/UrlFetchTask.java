/*
 * Stores the runner, URL and callback. When run, it schedules a FetchUrlTask built around this
 * task through TaskRunner, under the CategoryStore tag and the name made in the static block. The
 * nested task receives this task and so can reach all three fields.
 */
package com.apptimize;

/**
 * Initiates a URL fetch through the task runner.
 */
class UrlFetchTask extends BaseTask {
    private static final String TASK_NAME;

    static {
        // Decodes the obfuscated constant.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        TASK_NAME = new String(chars).intern();
    }

    final TrackedEventRunner         runner;
    final String                     url;
    final FetchCallback callback;

    UrlFetchTask(TrackedEventRunner runner,
                        String url,
                      FetchCallback callback)
    {
        this.runner = runner;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        TaskRunner.execute(CategoryStore.TAG, new FetchUrlTask(this), TASK_NAME);
    }

}
