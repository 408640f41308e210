package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the clipboard on its own thread (with a looper, which the clipboard service needs) for a caller that
 * is not on the main thread.
 */
final class ClipboardReaderThread extends Thread {
    final Context context;
    final AtomicReference<ClipData> extractedData;

    ClipboardReaderThread(Context context, AtomicReference<ClipData> extractedData) {
        this.context = context;
        this.extractedData = extractedData;
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                extractedData.set(clipboard.getPrimaryClip());
            }
        } catch (SecurityException e) {
            AppLog.verboseForced(IdentityManager.tag, e.toString());
        }
    }
}
