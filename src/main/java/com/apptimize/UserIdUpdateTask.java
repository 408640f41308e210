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

    final SyncManager2 syncManager;
    final String       userId;

    UserIdUpdateTask(SyncManager2 syncManager, String userId)
    {
        this.syncManager = syncManager;
        this.userId = userId;
    }

    @Override
    public void run()
    {
        if (syncManager.env.getExecutorConfig().isEnabled()) {
            SyncManager2.clearPending(syncManager);
            SyncManager2.setUserId(syncManager, userId);
            if (Config2.mode == 0) {
                return;
            }
        }
        syncManager.pendingCalls.add(PENDING_KEY, userId);
    }
}
