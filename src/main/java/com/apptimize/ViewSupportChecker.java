/*
 * Checks, when constructed, whether a named class can be loaded. On success it logs a debug
 * message; otherwise it reports CLASS_NOT_FOUND through the session's transport. Separately,
 * isViewSupported tells whether a view has a certain field, using FieldUtil. All the names used
 * come from a static array filled once at class load.
 */
package com.apptimize;

import android.view.View;

public class ViewSupportChecker {
    private static void verifyLibrary(TaskQueue session) {
        try {
            // Class.forName with one argument also initializes the class when found. Only
            // ClassNotFoundException is caught here, so linkage errors still propagate to the
            // constructor's caller.
            Class.forName(names[0]);
            AppLog.debug(TAG, names[1]);
        } catch (ClassNotFoundException e) {
            session.getTransport().report(ErrorCategory.CLASS_NOT_FOUND);
        }
    }

    public ViewSupportChecker(TaskQueue session) {
        // reports an error if the class cannot be loaded
        verifyLibrary(session);
    }

    public static boolean isViewSupported(View v) {
        // Static and independent of the constructor check, so it can be called whether or not the
        // class loaded.
        return FieldUtil.hasField(v, names[2]);
    }

    // Decodes a string stored XOR-scrambled with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles by index % 5: index 1 uses 50, and index 6 also uses 50.
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    private final static String TAG = ViewSupportChecker.class.getSimpleName();
    /**
     * Three names, read by fixed index: the class to load, the debug message, and the field to
     * look for.
     */
    final private static String[] names = new String[] {decode(""),
            decode(""),
            decode("")};
}
