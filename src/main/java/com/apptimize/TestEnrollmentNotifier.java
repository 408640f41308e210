/*
 * Logs a fixed message through DebugLog and then tells the listener that the test described by
 * testInfo was enrolled in. The message is built once, when the class loads. The call runs on
 * whatever thread runs this task.
 */
package com.apptimize;

class TestEnrollmentNotifier extends BaseTask {
    private static final String TEXT;

    static {
        // decoded with a rotating five-value XOR key
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key for each character is picked by position: positions 0, 5 and 10 take the
            // first key, positions 3, 8 and 13 the fourth.
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        TEXT = new String(chars).intern();
    }

    final ExperimentStore experimentManager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    TestEnrollmentNotifier(ExperimentStore experimentManager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.experimentManager = experimentManager;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        // Logging comes first, so the message is written even if the listener then throws.
        DebugLog.log(TEXT);
        // An exception thrown by the listener leaves run() uncaught.
        this.listener.onEnrolledInTest(this.testInfo);
    }
}
