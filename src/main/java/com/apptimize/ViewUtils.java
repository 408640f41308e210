/*
 * Static helpers that find the root view of an activity, dialog or popup window, give a root
 * view's position on screen, and tell whether a view is hidden.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.widget.PopupWindow;

public class ViewUtils {
    public static int mode = 0;

    /**
     * Put in front of the unsupported container in the warning logged by getRootViewOf.
     */
    private final static String warningPrefix = decode("");
    private final static String TAG = ViewUtils.class.getSimpleName();

    // Strings are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }
    /**
     * Only a Dialog or a PopupWindow is handled; anything else, null included, since instanceof is
     * false for null, logs a warning and returns null, so callers must handle null.
     */
    public static View getRootViewOf(Object viewContainer) {
        if (viewContainer instanceof Dialog) {
            final Dialog dialog = (Dialog)viewContainer;
            return dialog.getWindow().getDecorView().getRootView();
        } else if (viewContainer instanceof PopupWindow) {
            final PopupWindow popup = (PopupWindow)viewContainer;
            // A popup is resolved through its content view, so one must already be set.
            return popup.getContentView().getRootView();
        } else {
            AppLog.warning(TAG, warningPrefix + viewContainer);
            return null;
        }
    }

    /**
     * Only a root view gets its real screen coordinates, written by getLocationOnScreen as x then
     * y into the array; any child view gives (0, 0) wherever it sits.
     */
    public static Point getViewLocation(View viewElement) {
        if (viewElement == viewElement.getRootView()) {
            int[] screenLocation = new int[2];
            viewElement.getLocationOnScreen(screenLocation);
            return new Point(screenLocation[0], screenLocation[1]);
        } else {
            return new Point(0,0);
        }
    }

    /**
     * True for INVISIBLE or GONE and false for VISIBLE; only this view's own flag is checked, not
     * its parents'.
     */
    public static boolean isHidden(View view) {
        return view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE;
    }

}
