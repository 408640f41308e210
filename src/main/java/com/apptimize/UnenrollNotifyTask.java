/*
 * Writes a debug line, then tells the listener it was unenrolled from the test, passing the stored
 * test info and reason unchanged. Because logging comes first, the line is written even if the
 * listener throws. The store reference is kept but not read by run.
 */
package com.apptimize;

class UnenrollNotifyTask extends BaseTask
{
    private static final String LOG_MESSAGE;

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
                    key = 107;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        LOG_MESSAGE = new String(chars).intern();
    }

    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo                          testInfo;
    final Apptimize.UnenrollmentReason               reason;
    final ExperimentStore                          experimentManager;

    UnenrollNotifyTask(ExperimentStore experimentManager, Apptimize.OnTestEnrollmentChangedListener listener,
            ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason)
    {
        this.experimentManager = experimentManager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run()
    {
        DebugLog.log(LOG_MESSAGE);
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
