package com.apptimize;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's session files in its own directory of the app's storage: each is read once and removed; a marker file can be
 * left in its place for the next session.
 */
final class FileUtils {
    static final String TAG = FileUtils.class.getSimpleName();

    static File getDirectory(final Context context) {
        return new File(context.getFilesDir(), FileUtils.class.getPackage().getName());
    }

    static File getFile(final Context context, final String name) {
        final File file = new File(getDirectory(context), name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Reads and removes the file of an earlier session; null if there is none. */
    static CacheEntry readEntry(final Context context, final TaskQueue tq, final String name) {
        return readEntry(context, name, false);
    }

    /** Reads and removes the marker of an earlier session, and leaves a new one for this session. */
    static CacheEntry readSecondaryEntry(final Context context, final TaskQueue tq, final String name) {
        return readEntry(context, name, true);
    }

    private static CacheEntry readEntry(final Context context, final String name, final boolean reset) {
        final AtomicReference entry = new AtomicReference();
        new ReadAndResetFileTask(context, name, entry, reset).run();
        return (CacheEntry) entry.get();
    }

    static String read(final File file) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            AppLog.debugLocal(TAG, e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
        return bytes.toString();
    }
}
