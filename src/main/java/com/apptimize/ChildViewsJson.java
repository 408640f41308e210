package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;

/**
 * The class of each child view of a view, by index, whether or not the child is tracked.
 */
class ChildViewsJson extends org.json.JSONObject {
    final ViewNode node;

    ChildViewsJson(ViewNode node, View view) {
        this.node = node;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                try {
                    put(String.valueOf(i), group.getChildAt(i).getClass().getName());
                } catch (JSONException e) {
                    AppLog.warningWithThrowable(ViewNode.TAG, String.valueOf(i), e);
                }
            }
        }
    }
}
