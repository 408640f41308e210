/*
 * Sets the user ID on the tracker right away when the executor config is enabled, clearing its
 * pending calls first. Otherwise the ID is stored in the tracker's pendingCalls under a fixed key
 * made in the static block. The enabled check runs when the task runs, not when it is built.
 */
package com.apptimize;

class UserIdUpdateTask extends BaseTask
{
    private static final String PENDING_KEY;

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
                    key = 46;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        PENDING_KEY = new String(chars).intern();
    }

    final EventTracker tracker;
    final String       userId;

    UserIdUpdateTask(EventTracker tracker, String userId)
    {
        this.tracker = tracker;
        this.userId = userId;
    }

    @Override
    public void run()
    {
        if (tracker.env.getExecutorConfig().isEnabled()) {
            // When enabled, the pending calls are cleared first, and the ID is then set directly
            // rather than queued.
            EventTracker.clearPending(tracker);
            EventTracker.setUserId(tracker, userId);
            if (TaskFlags.mode == 0) {
                return;
            }
        }
        // While disabled, the ID is added to pendingCalls under PENDING_KEY instead of being set
        // on the tracker.
        tracker.pendingCalls.add(PENDING_KEY, userId);
    }
}
