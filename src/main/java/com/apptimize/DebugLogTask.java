/*
 * Logs the message with a fixed prefix, then builds a test record from the ExperimentStore for
 * each enrolled id. It hands the enrolled ids and those records to the store's tracker. The prefix
 * is built once, when the class loads.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class DebugLogTask extends BaseTask {
    private static final String TEXT;

    static {
        // decoded with a rotating five-value XOR key
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // Position 0, 5 or 10 takes the first key, position 1, 6 or 11 the second, and so on
            // through all five.
            switch (index % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        TEXT = new String(chars).intern();
    }

    final String debugMessage;
    final ExperimentStore manager;

    DebugLogTask(ExperimentStore manager, String debugMessage) {
        this.manager = manager;
        this.debugMessage = debugMessage;
    }

    @Override
    public void run() {
        // A nonzero BaseEvent.flag stops the loop after its first id, so records then holds at
        // most one entry.
        int flag = BaseEvent.flag;
        AppLog.verbose(ExperimentStore.TAG, TEXT + this.debugMessage);
        // Records are added in the iteration order of getEnrolledIds().
        List records = new LinkedList<>();
        for (Iterator iterator = this.manager.getEnrolledIds().iterator(); iterator.hasNext();) {
            Long id = (Long) iterator.next();
            records.add(this.manager.buildTestRecord(id));
            if (flag != 0) {
                break;
            }
        }

        // The tracker gets the id collection and the record list together in one call.
        this.manager.tracker.recordEnrollments(this.manager.getEnrolledIds(), records);
    }
}
