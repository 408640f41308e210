/*
 * Flushes the shared core instance's experiment store when run, unless the API guard takes the
 * call or no core exists; InitLoggerTask is what posts it. A static initializer fills a two-entry
 * message table by XOR-decoding each entry against five masks that repeat by character position.
 * Entry 0 is the text passed to the guard's verbose log call and entry 1 the warning logged when
 * core is null.
 */
package com.apptimize;

class FlushSessionTask extends BaseTask {

    final InitLoggerTask initLoggerTask;
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        // The table has two slots, filled in turn by rounds of the outer loop; the static field is
        // assigned only once the last slot is written.
        String[] table = new String[2];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        // state selects the round: -1 writes slot 0 and moves to state 0, and state 0 writes slot
        // 1 and leaves the loop.
        outer: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // A one-char input transforms that char first; any other length starts in phase 1,
            // which checks whether the input is already finished.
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
                        // Each char is XORed with one of five masks chosen by its position modulo
                        // 5, so the key repeats every five chars; position 7 uses the case 2 mask,
                        // as 7 % 5 = 2.
                        switch (pos % 5) {
                            case 0:
                                mask = 12;
                                break;
                            case 1:
                                mask = 74;
                                break;
                            case 2:
                                mask = 24;
                                break;
                            case 3:
                                mask = 62;
                                break;
                            default:
                                mask = 115;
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
                // When pos reaches the input length, every char has been transformed and the
                // buffer is interned as the decoded entry.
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
                // Not finished: phase 0 transforms the char at pos, then control returns here.
                phase = 0;
            }
        }
    }

    FlushSessionTask(InitLoggerTask initLoggerTask) {
        this.initLoggerTask = initLoggerTask;
    }

    @Override
    public void run() {
        // The flush is skipped entirely when a guard exists and its verbose log call returns true.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[0])) {
            return;
        }
        // With no core instance there is no store to flush, so a forced warning is logged instead.
        if (Apptimize.core == null) {
            AppLog.warningForced(Apptimize.TAG, strings[1]);
        } else {
            Apptimize.core.getExperimentStore().flush();
        }
    }
}
