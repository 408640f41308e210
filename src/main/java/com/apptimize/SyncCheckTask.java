/*
 * Attempts a configuration sync when the task queue's executor config is enabled, and warns and
 * resets the sync runner if no attempt succeeds. Past the enabled check, the runner is always
 * finished at the end. Constants.flowCounter sets the number of attempts: zero allows up to two
 * and stops at the first success, while any other value allows exactly one. A static initializer
 * XOR-decodes the warning text with five masks that repeat by position.
 */
package com.apptimize;

class SyncCheckTask extends BaseTask {

    final SyncRunner syncRunner;
    final TaskQueue env;
    private static final String logMessage;

    // Decodes the obfuscated log message.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int phase;
        // Only a one-char input transforms its char before the completion check.
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        while (true) {
            if (phase == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char c = work[at];
                    int mask;
                    // Each char's mask is picked by its position modulo 5; position 5 wraps back
                    // to the case 0 mask.
                    switch (pos % 5) {
                        case 0:
                            mask = 55;
                            break;
                        case 1:
                            mask = 86;
                            break;
                        case 2:
                            mask = 66;
                            break;
                        case 3:
                            mask = 91;
                            break;
                        default:
                            mask = 80;
                            break;
                    }
                    work[at] = (char) (c ^ mask);
                    pos++;
                    if ((limit = limit) != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                phase = 1;
                continue;
            }
            // Once pos reaches the input length, the transformed buffer is interned and kept as
            // the warning text.
            if ((limit = limit) <= pos) {
                String decoded = new String(buffer).intern();
                int end = limit;
                logMessage = decoded;
                break;
            }
            // Chars remain, so phase 0 transforms the one at pos.
            phase = 0;
        }
    }

    SyncCheckTask(SyncRunner syncRunner, TaskQueue env) {
        this.syncRunner = syncRunner;
        this.env = env;
    }

    @Override
    public void run() {
        // Read before the enabled check and held fixed for the whole loop.
        int flow = Constants.flowCounter;
        // A disabled config returns without attempting, resetting or finishing.
        if (!env.getExecutorConfig().isEnabled()) {
            return;
        }

        boolean configReceived = false;
        int attempt = 0;
        // With flow 0, a failure then a success makes two attempts and sets configReceived; with
        // flow 3, a single failed attempt ends the loop and leads to the reset.
        loop: while (attempt < 2) {
            final boolean configureSuccess = syncRunner.attempt();
            if (configureSuccess) {
                configReceived = true;
                if (flow == 0) break loop;
            }
            ++attempt;
            // With a nonzero flow, the loop stops after the first attempt even if it succeeded.
            if (flow != 0) break;
        }

        if (!configReceived) {
            AppLog.warning(SyncRunner.TAG, logMessage);
            // Reset runs only when no attempt succeeded, and always before finish.
            syncRunner.reset();
        }

        syncRunner.finish();
    }
}
