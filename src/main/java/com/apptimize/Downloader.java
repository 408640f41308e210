/*
 * Downloads images in the background and hands each result to the listener. enqueue records a URI
 * with its request id in the shared pending map and submits an ExecuteTask to the executor
 * service. execute takes a snapshot of that map under its lock and runs load for each URI. load
 * looks in the memory cache first, then in a file named after the URI's SHA-1, then fetches over
 * HTTP. Each bitmap, or null on failure, is posted to the listener through the second executor.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Fetches images over HTTP(S) and keeps their bytes in the memory cache and in files under the app's cache directory.
 */
class Downloader {
    static final String TAG = Downloader.class.getSimpleName();

    private final DownloaderListener listener;
    private final ExecutorService executorService;
    private final Executor executor;
    private final MemoryCache memoryCache;
    final File storageRoot;
    /**
     * Insertion-ordered URI to request id, guarded by its own monitor. A URI enqueued again before
     * a drain keeps its first position but takes the newer request id, so it gets one callback per
     * drain.
     */
    private final Map<URI, Integer> pending = new LinkedHashMap<URI, Integer>();

    Downloader(DownloaderListener listener, Context context, ExecutorService executorService, Executor executor, MemoryCache memoryCache) {
        this.listener = listener;
        this.executorService = executorService;
        this.executor = executor;
        this.memoryCache = memoryCache;
        this.storageRoot = context.getCacheDir();
    }

    /**
     * A subdirectory of the cache directory named after this class's full name. mkdirs runs on
     * every call, so an existing directory is simply reused.
     */
    static File directoryOf(File storageRoot) {
        File directory = new File(storageRoot, Downloader.class.getName());
        directory.mkdirs();
        return directory;
    }

    /**
     * The lowercase hex SHA-1 of the URI's UTF-8 text: 20 digest bytes at two digits each give 40
     * characters, and a byte of -1 formats as "ff". If the digest or the encoding is unavailable,
     * it falls back to the hex of the string's hashCode.
     */
    String fileNameFor(URI uri) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(uri.toString().hashCode());
        } catch (IOException e) {
            return Integer.toHexString(uri.toString().hashCode());
        }
    }

    // Queues the image and fetches it in the background; the listener gets it (a null bitmap when it failed).
    void enqueue(URI uri, int requestId) {
        synchronized (pending) {
            pending.put(uri, requestId);
        }
        // Each enqueue submits its own task. A task that runs after an earlier one has drained the
        // map sees it empty and does nothing.
        executorService.execute(new ExecuteTask(this));
    }

    // Fetches the queued images now.
    void execute() {
        Map<URI, Integer> work;
        synchronized (pending) {
            // The map is copied and cleared under the lock, so the slow loads run outside it and
            // URIs enqueued meanwhile wait for the next drain.
            work = new LinkedHashMap<URI, Integer>(pending);
            pending.clear();
        }
        for (final Map.Entry<URI, Integer> entry : work.entrySet()) {
            // Loading runs on the executor-service thread; only the listener call is moved to the
            // other executor.
            final Bitmap bitmap = load(entry.getKey());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onLoaded(entry.getKey(), bitmap, entry.getValue());
                }
            });
        }
    }

    // The image from the memory cache, the file cache or the network; null when it cannot be had.
    Bitmap load(URI uri) {
        // The file is resolved even on a memory hit; it is read only when memory has no bytes.
        byte[] data = memoryCache.get(uri);
        File file = new File(directoryOf(storageRoot), fileNameFor(uri));
        try {
            if (data == null && file.exists()) {
                data = read(new FileInputStream(file));
            }
            if (data == null) {
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                try {
                    // Any status other than 200, including other 2xx codes, is logged and yields
                    // null, and no file is written.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        AppLog.warning(TAG, uri + " " + connection.getResponseCode());
                        return null;
                    }
                    data = read(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
                // Downloaded bytes are written to the cache file so the next miss in memory is
                // served from disk.
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            AppLog.warningWithThrowable(TAG, String.valueOf(uri), e);
            return null;
        } catch (IllegalArgumentException e) {
            AppLog.warningWithThrowable(TAG, String.valueOf(uri), e);
            return null;
        }
        // Bytes from disk or the network go into the memory cache. decodeByteArray returns null
        // for data that is not a decodable image, and the listener then gets null.
        memoryCache.put(uri, data);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Copies the stream in 8 KB chunks into one array and closes the stream even when a read
     * throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
