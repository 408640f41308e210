/*
 * Reports SDK problems: each report is written to the local log and passed to ErrorReporter with a
 * level tag, a title and optional details. Category reports use the category's name as title and
 * always the error level; the string forms join message and details and pick error or warning by
 * method.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

/**
 * The SDK's diagnostics reporter for this device: each report goes to the remote error reports
 * ({@link ErrorReporter}) and the log.
 */
public class DeviceInfo {
    static final String TAG = DeviceInfo.class.getSimpleName();

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public void report(ErrorCategory category) {
        report(category, null);
    }

    public void report(ErrorCategory category, Object data) {
        // Null data gives null details, so the logged line is the title alone instead of ending in
        // "null".
        send(ApptimizeOptions.LogLevel.ERROR, category.name(), data == null ? null : String.valueOf(data));
    }

    public void reportEvent(ErrorCategory category) {
        report(category, null);
    }

    public void reportEvent(ErrorCategory category, Object data) {
        report(category, data);
    }

    public void reportError(String tag, String message, String details) {
        // Message and details are joined with no separator, so any space between them must already
        // be in one of the strings.
        send(ApptimizeOptions.LogLevel.ERROR, tag, message + details);
    }

    public void reportWarning(String tag, String message, String details) {
        send(ApptimizeOptions.LogLevel.WARNING, tag, message + details);
    }

    public void reportFailure(String tag, String message, String details) {
        send(ApptimizeOptions.LogLevel.ERROR, tag, message + details);
    }

    private static void send(ApptimizeOptions.LogLevel level, String title, String details) {
        AppLog.warningLocal(TAG, title + (details == null ? "" : " " + details));
        ErrorReporter.report(level.getTag(), title, details, null);
    }

    public Object getHandle() {
        return context;
    }

    public String getIdentifier(TaskQueue sdkContext) {
        return context.getPackageName();
    }

    public static String describe() {
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT;
    }
}
