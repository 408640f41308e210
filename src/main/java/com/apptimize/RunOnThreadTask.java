/*
 * Posts a RunnableWrapperTask through TaskRunner under the AsyncTaskRunner tag, together with a
 * fixed string built once in the static block. The wrapper runs the task held here, so the wrapped
 * task runs wherever TaskRunner executes the post rather than on the caller's thread.
 */
package com.apptimize;

class RunOnThreadTask extends BaseTask {
    private static final String TEXT;

    static {
        // decoded with a rotating five-value XOR key
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // Positions 0, 5 and 10 take the first key, positions 4, 9 and 14 the last, and so on.
            switch (index % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        TEXT = new String(chars).intern();
    }

    final BaseTask runnable;
    final AsyncTaskRunner asyncRunner;

    RunOnThreadTask(AsyncTaskRunner asyncRunner, BaseTask runnable) {
        this.asyncRunner = asyncRunner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // A new wrapper is created for each run, and each one points back at this task.
        TaskRunner.post(AsyncTaskRunner.TAG, new RunnableWrapperTask(this), TEXT);
    }
}
