/*
 * Flushes a debug log's primary and secondary outputs, each under that output's own lock, and then
 * clears the log's flushPending flag. A failure flushing one output is logged with its own message
 * and does not stop the other flush. A static initializer fills a two-entry message table by
 * XOR-decoding each entry against five masks that repeat by character position.
 */
package com.apptimize;

class FlushStreamsTask extends BaseTask {

    final DebugLog debugLog;
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        // Two slots, written one per round of the outer loop; strings is assigned only after slot
        // 1 is set.
        String[] table = new String[2];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        // state -1 writes slot 0 and switches to state 0; state 0 writes slot 1 and exits.
        outer: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // Only a one-char input begins by transforming its char; longer inputs first go
            // through the completion check in phase 1.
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
                        // The mask cycles through five values by position modulo 5; position 6 has
                        // 6 % 5 = 1 and uses the case 1 mask.
                        switch (pos % 5) {
                            case 0:
                                mask = 113;
                                break;
                            case 1:
                                mask = 116;
                                break;
                            case 2:
                                mask = 46;
                                break;
                            case 3:
                                mask = 37;
                                break;
                            default:
                                mask = 82;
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
                // Once pos reaches the input length, every char has been XORed, and the buffer
                // becomes the interned entry for the current slot.
                if ((limit = limit) <= pos) {
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            strings = table;
                            break outer;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                // Chars remain, so phase 0 transforms the one at pos next.
                phase = 0;
            }
        }
    }

    FlushStreamsTask(DebugLog debugLog) {
        this.debugLog = debugLog;
    }

    @Override
    public void run() {
        // A null output is skipped, so a log with only one output still flushes that one.
        if (debugLog.primaryOutput != null) {
            // Locking on the stream itself keeps this flush from interleaving with other code that
            // holds the same lock.
            synchronized (debugLog.primaryOutput) {
                try {
                    debugLog.primaryOutput.flush();
                } catch (Exception e) {
                    // Entry 0 belongs to the primary output and entry 1 to the secondary, so each
                    // failure is logged with its own message.
                    AppLog.errorForcedWithThrowable(DebugLog.TAG, strings[0], e);
                }
            }
        }

        if (debugLog.secondaryOutput != null) {
            synchronized (debugLog.secondaryOutput) {
                try {
                    debugLog.secondaryOutput.flush();
                } catch (Exception e) {
                    AppLog.errorForcedWithThrowable(DebugLog.TAG, strings[1], e);
                }
            }
        }

        // Cleared whether or not either flush failed, so another flush can be scheduled
        // afterwards.
        debugLog.flushPending = false;
    }
}
