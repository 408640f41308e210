package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds error events, buffers them and sends them to a listener.
 *
 * ErrorReporter only sends events after {@link #setListener} has been called with
 * a valid listener. Intended to be used by {@link AppLog} only.
 */
public final class ErrorReporter {

    private final static String[] strings = (new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    });
    public static final String TAG = ErrorReporter.class.getSimpleName();

    private static final Object lock = new Object();
    private static final RingBuffer<JSONObject> pendingEvents = new RingBuffer<JSONObject>(100);
    private static WebSocketClient listener;

    // Strings are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Sets a listener for error events.
     * This can be called more than once, in which case the most recent listener
     * will be set as the only active listener.
     * @param listener the listener that should enqueue, and (maybe) send built events.
     */
    public static void setListener(WebSocketClient listener) {
        synchronized (lock) {
            ErrorReporter.listener = listener;
        }
    }

    /**
     * Clears the previously set listener. Until a new listener is set, events
     * are only buffered.
     */
    public static void clearListener() {
        synchronized (lock) {
            ErrorReporter.listener = null;
        }
    }

    private static JSONObject buildEvent(
            @SuppressWarnings("SameParameterValue") String severity,
            String title,
            @SuppressWarnings("SameParameterValue") String tag,
            Throwable exception
    ) throws JSONException {
        JSONObject error = new JSONObject();
        error.put(strings[11], strings[7]);
        error.put(strings[2], System.currentTimeMillis());
        error.put(strings[10], severity);
        error.put(strings[4], title);

        if (tag != null) {
            error.put(strings[6], tag);
        }
        if (exception != null) {
            error.put(strings[3], exception.getClass().getCanonicalName() + strings[5] + exception.getMessage());
        }
        JSONObject document = new JSONObject();
        document.put(strings[12], strings[8]);
        document.put(strings[9], error);
        return document;
    }

    private static JSONObject enqueueEvent(String severity,
                                           String title,
                                           String tag,
                                           Throwable exception) {
        try {
            JSONObject event = buildEvent(severity, title, tag, exception);
            pendingEvents.add(event);
            return event;
        } catch (JSONException e) {
            AppLog.warningForcedLocalWithThrowable(TAG, strings[1], e);
            return null;
        }
    }

    private static boolean sendEvent(String severity,
                                     String title,
                                     String tag,
                                     Throwable exception) {
        WebSocketClient listener;
        synchronized (lock) {
            listener = ErrorReporter.listener;
        }
        if (listener == null) {
            return false;
        }

        try {
            final JSONObject event = buildEvent(severity, title, tag, exception);
            listener.send(event);
            return true;
        } catch (JSONException e) {
            AppLog.warningForcedLocalWithThrowable(TAG, strings[0], e);
            return false;
        }
    }

    /**
     * Enqueues and (optionally) sends an error event
     * @param severity severity of the error
     * @param title title of the error
     * @param tag the tag associated with the message (if available, usually the class where the message is being
     * reported from)
     * @param exception exceptions associated with the reported error (if available)
     */
    public static boolean report(String severity,
                                 String title,
                                 String tag,
                                 Throwable exception) {
        synchronized (lock) {
            enqueueEvent(severity, title, tag, exception);
            return sendEvent(severity, title, tag, exception);
        }
    }

    public static void flushPending() {
        synchronized (lock) {
            if (listener == null) {
                return;
            }

            for (JSONObject msg : pendingEvents.toList()) {
                listener.send(msg);
            }
        }
    }
}
