/*
 * Enrolls the current variant in the core experiment store when run, unless the API guard takes
 * the call or no core exists. A static initializer fills a two-entry message table by XOR-decoding
 * each entry against five masks that repeat by character position. Entry 1 is passed to the
 * guard's verbose log call and entry 0 is the warning logged when core is null.
 */
package com.apptimize;

class ReportVariantTask extends BaseTask {

    final VariantReporter reporter;
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        // The table has two slots, filled one per round of the outer loop; strings is assigned
        // only after the final slot is written.
        String[] table = new String[2];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        // state -1 writes slot 0 and moves to state 0; state 0 writes slot 1 and exits the outer
        // loop.
        outer: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // A one-char input transforms its char immediately; any other length first checks in
            // phase 1 whether work remains.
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
                        // Each char is XORed with the mask for its position modulo 5; position 9
                        // gives 9 % 5 = 4 and uses the default mask.
                        switch (pos % 5) {
                            case 0:
                                mask = 62;
                                break;
                            case 1:
                                mask = 57;
                                break;
                            case 2:
                                mask = 35;
                                break;
                            case 3:
                                mask = 65;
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
                // When pos reaches the input length, the whole buffer has been transformed and is
                // interned as the current entry.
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
                // Chars remain, so phase 0 runs once more for the char at pos.
                phase = 0;
            }
        }
    }

    ReportVariantTask(VariantReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        // When a guard exists and its verbose log call returns true, enrollment is skipped.
        if (Apptimize.apiGuard != null && Apptimize.apiGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
            return;
        }
        // With no core instance there is no store to enroll in, so a forced warning is logged
        // instead.
        if (Apptimize.core == null) {
            AppLog.warningForced(Apptimize.TAG, strings[0]);
        } else {
            // The variant id comes from the reporter given at construction.
            Apptimize.core.getExperimentStore().enrollTest(reporter.variantId);
        }
    }
}
