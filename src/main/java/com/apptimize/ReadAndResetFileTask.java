/*
 * Reads a named file once. If the file exists, a CacheEntry holding its last-modified time and
 * contents goes into the shared AtomicReference, and the file is deleted. When reset is true, an
 * empty file is then created at the same path. Disk access is allowed on the calling thread while
 * this runs, and the previous StrictMode policy is put back in finally.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

final class ReadAndResetFileTask extends BaseTask {
    /**
     * Debug log prefixes: entry 1 is logged after the file is deleted and entry 0 after it is
     * re-created.
     */
    private static final String[] TEXTS;

    static {
        // each entry decoded with the same rotating five-value XOR key
        String[] sources = {"", ""};
        String[] texts = new String[sources.length];
        for (int entry = 0; entry < sources.length; entry++) {
            char[] chars = sources[entry].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                // Key position restarts at zero for each entry: position 7 uses 7 % 5 = 2, the
                // third key.
                switch (index % 5) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 70;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 94;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            texts[entry] = new String(chars).intern();
        }
        TEXTS = texts;
    }

    final Context ctx;
    final String filename;
    final boolean reset;
    /**
     * Receives the CacheEntry; it keeps its old value when the file does not exist.
     */
    final AtomicReference fileFlagInfo;

    ReadAndResetFileTask(Context ctx, String filename, AtomicReference fileFlagInfo, boolean reset) {
        this.ctx = ctx;
        this.filename = filename;
        this.fileFlagInfo = fileFlagInfo;
        this.reset = reset;
    }

    @Override
    public void run() {
        // The returned policy is the one in force before this call; disk reads and writes are
        // permitted from here until finally restores it.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            File file = FileUtils.getFile(this.ctx, this.filename);
            if (file.exists()) {
                String contents = FileUtils.read(file);
                // The timestamp is read before delete(), since lastModified() returns 0 for a file
                // that no longer exists.
                this.fileFlagInfo.set(new CacheEntry(new Date(file.lastModified()), contents, null));
                file.delete();
                AppLog.debug(FileUtils.TAG, TEXTS[1] + file.getAbsolutePath());
            }

            // Runs whether or not the file existed, so with reset true the file is present
            // afterwards even on a first run.
            if (this.reset) {
                try {
                    // createNewFile does nothing when the file already exists; after the delete
                    // above it normally makes a fresh empty file.
                    file.createNewFile();
                    AppLog.debug(FileUtils.TAG, TEXTS[0] + file.getAbsolutePath());
                } catch (Exception e) {
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
