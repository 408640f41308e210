/*
 * Deletes cached files that no longer belong to any needed URI. It turns each URI into the file
 * name the Downloader would use, lists the Downloader's storage directory and removes every file
 * whose name is not in that set. Disk access is permitted for the duration by a relaxed StrictMode
 * thread policy that is restored afterwards.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends BaseTask {
    CacheCleanupTask(Downloader cache, Set neededUris) {
        this.downloader = cache;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        final boolean debugMode = ImageLoader.debugMode;
        Set<String> expectedNames = new HashSet<String>();

        // Elements are cast to URI, so anything else in the set throws ClassCastException; an
        // empty set leaves expectedNames empty, and then every listed file is deleted.
        for (Object uriObj : neededUris) {
            URI uri = (URI)uriObj;

            expectedNames.add(downloader.fileNameFor(uri));

            if (debugMode) {
                break;
            }
        }

        // allowThreadDiskWrites relaxes the current thread's policy and returns the previous one,
        // which the finally block puts back.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            File[] fileArray = Downloader.directoryOf(downloader.storageRoot).listFiles();
            // listFiles returns null when the directory is missing or cannot be read; the finally
            // block still restores the policy on this early return.
            if (fileArray == null) {
                return;
            }
            for (File file : fileArray) {
                if (!expectedNames.contains(file.getName())) {
                    // Delete the file.
                    file.delete();
                }

                if (debugMode) {
                    break;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    final Downloader downloader;
    final Set neededUris;
}
