/*
 * Sends SDK log messages at five levels to Android's Log and, unless the call is local-only, to
 * ErrorReporter. Each public wrapper fixes three things (the level, whether to force output,
 * whether to stay local) and passes them to log or logWithThrowable. Those two share the static
 * minLevel and read SdkState.debuggable. When the SDK is not debuggable, only forced calls get
 * through, and their tag is replaced by a fixed entry. Reporting happens before the minLevel
 * filter, so a message dropped from logcat can still reach ErrorReporter.
 */
package com.apptimize;

import android.util.Log;

public class AppLog {

    /**
     * Fixed strings looked up by index: some are replacement tags for non-debuggable output, the
     * rest are per-level prefixes placed before the message text.
     */
    private static final String[] messages = new String[]{"y\rTKZHG5YBJ\t\u007fEXK     `uq]]_Id8", "y\rTKZHG5YBJ\t\u007fEXK     rjklR66_Id8", "y\rTKZHG5YBJ\t\u007fEXK     TKqCWxbZ4<", "y\rTKZHG5YBJ\t\u007fEXK     uvi`rrx^]WS_|xo8", "y\rTKZHG5YBJ\t\u007fEXK     ~5Oimd\u0014K[XT", "TKqCWxbZ<:", "y\rTKZHG5YBJ\t\u007fEXK     TKqCWxbZ8", "y\rTKZHG5YBJ\t\u007fEXK     GBsERbYJ8", "y\rTKZHG5YBJ\t\u007fEXK     the1I]]L8", "7RfVnaGhPAHp\u001emL", "y\rTKZHG5YBJ\t\u007fEXK     rjklR6<", "y\rTKZHG5YBJ\t\u007fEXK     p\nZfv\u0013HHFM"};
    /**
     * Compared by ordinal against the call's level, and only when the SDK is not debuggable; the
     * default VERBOSE is the level every call is checked against until setMinLevel changes it.
     */
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    public static boolean enabled = false;

    /**
     * Takes effect on the next log call and filters only the local Log output, never what goes to
     * ErrorReporter.
     */
    public static void setMinLevel(ApptimizeOptions.LogLevel level) {
        minLevel = level;
    }

    /**
     * Copies the exception chain, keeping the message of each exception
     * and only the first line of its stack trace.
     *
     * @param exception the exception to copy
     * @return the copied exception
     */
    private static Throwable copyThrowable(Throwable exception) {
        // Ends the recursion once the bottom of the cause chain is passed, so the last copied
        // exception has a null cause.
        if (null == exception) {
            return null;
        }

        // The cause is copied first, recursively, so the whole chain is rebuilt; each copy is a
        // plain Throwable that keeps only the message. For example, A caused by B becomes
        // Throwable(msgA, Throwable(msgB, null)).
        Throwable copiedThrowable = new Throwable(exception.getMessage(), copyThrowable(exception.getCause()));
        // Guards the empty-trace case, where reading element 0 would throw
        // ArrayIndexOutOfBoundsException.
        if (exception.getStackTrace().length == 0) {
            copiedThrowable.setStackTrace(new StackTraceElement[0]);
        } else {
            // Keeps only the topmost frame, where the exception was thrown, and drops the rest.
            copiedThrowable.setStackTrace(new StackTraceElement[]{exception.getStackTrace()[0]});
        }
        return copiedThrowable;
    }

    static public String stackTraceToString(Throwable exception) {
        return Log.getStackTraceString(exception);
    }

    static public void debug(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    static public void debugWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, throwable);
    }

    static public void error(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    static public void errorWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, throwable);
    }

    static public void info(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    static public void infoWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, throwable);
    }

    static public void verbose(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    static public void warning(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    static public void warningWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, throwable);
    }

    static public void debugForced(String tag, String message) {
        // Forced variants pass true so the message still goes out when the SDK is not debuggable,
        // under the replacement tag.
        AppLog.log(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    static public void errorForced(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    static public void errorForcedWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, throwable);
    }

    static public void infoForced(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    static public void infoForcedWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, throwable);
    }

    static public void verboseForced(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    static public void warningForced(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    static public void warningForcedWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, throwable);
    }

    // These next methods do not report to ErrorReporter; they only write to the local log.

    static public void debugLocal(String tag, String message) {
        // Local variants pass localOnly as true, which skips the ErrorReporter call.
        AppLog.log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    static public void debugLocalWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, throwable);
    }

    static public void errorLocal(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    static public void errorLocalWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, throwable);
    }

    static public void infoLocal(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    static public void infoLocalWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, throwable);
    }

    static public void warningLocal(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    static public void warningLocalWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, throwable);
    }

    static public void debugForcedLocal(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    static public void errorForcedLocal(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    static public void errorForcedLocalWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, throwable);
    }

    static public void infoForcedLocal(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    static public void verboseForcedLocal(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    static public void warningForcedLocal(String tag, String message) {
        AppLog.log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    static public void warningForcedLocalWithThrowable(String tag, String message, Throwable throwable) {
        AppLog.logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, throwable);
    }

    private static void log(ApptimizeOptions.LogLevel level, boolean overrideDebuggableLevel,
                            boolean localOnly, String tag, String message) {
        // Without debuggable, an unforced call returns here, before reporting or logging anything.
        if (!SdkState.debuggable) {
            if (overrideDebuggableLevel) {
                // The caller's tag is discarded and a fixed entry is used instead, so all forced
                // output in this mode shares one tag.
                tag = messages[9];
            } else {
                return;
            }
        }
        if (!localOnly) {
            // Runs before the minLevel check, so ErrorReporter receives messages that logcat
            // filters out.
            ErrorReporter.report(level.getTag(), message, tag, null);
        }
        // A debuggable SDK logs every level; otherwise a level whose ordinal is below minLevel's
        // is dropped.
        if (!SdkState.debuggable && minLevel.ordinal() > level.ordinal()) {
            return;
        }

        // Each level writes with its own prefix taken from messages, through the matching Log
        // method.
        switch (level) {
            case DEBUG:
                Log.d(tag, messages[6] + message);
                break;
            case ERROR:
                Log.e(tag, messages[10] + message);
                break;
            case INFO:
                Log.i(tag, messages[8] + message);
                break;
            case VERBOSE:
                Log.v(tag, messages[11] + message);
                break;
            case WARNING:
                Log.w(tag, messages[7] + message);
                break;
        }
    }

    private static void logWithThrowable(ApptimizeOptions.LogLevel level, boolean overrideDebuggableLevel,
                                         boolean localOnly, String tag, String message, Throwable throwable) {
        if (!SdkState.debuggable) {
            if (overrideDebuggableLevel) {
                // Uses a different replacement tag entry than log does for the same situation.
                tag = messages[2];
            } else {
                return;
            }
        }
        // Copying happens before reporting, so ErrorReporter and logcat both get the trimmed chain
        // with one frame per exception.
        if (SdkController.hasListeners() && !SdkState.debuggable) {
            // copy the exception when the SDK is not debuggable, keeping one stack frame per cause
            throwable = AppLog.copyThrowable(throwable);
        }

        if (!localOnly) {
            ErrorReporter.report(level.getTag(), message, tag, throwable);
        }
        if (!SdkState.debuggable && minLevel.ordinal() > level.ordinal()) {
            return;
        }

        // The prefix indices here differ from those in log, so messages logged with a throwable
        // carry their own set of prefixes.
        switch (level) {
            case DEBUG:
                Log.d(tag, messages[0] + message, throwable);
                break;
            case ERROR:
                Log.e(tag, messages[1] + message, throwable);
                break;
            case INFO:
                Log.i(tag, messages[4] + message, throwable);
                break;
            case VERBOSE:
                Log.v(tag, messages[3] + message, throwable);
                break;
            case WARNING:
                Log.w(tag, messages[5] + message, throwable);
                break;
        }
    }
}
