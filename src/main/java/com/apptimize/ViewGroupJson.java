package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a view group adds to its view's description: its child count and scroll offset.
 */
final class ViewGroupJson {
    static final String CHILD_COUNT = "childCount";
    static final String SCROLL_X = "scrollX";
    static final String SCROLL_Y = "scrollY";

    private ViewGroupJson() {
    }

    static JSONObject toJson(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CHILD_COUNT, group.getChildCount());
        json.put(SCROLL_X, group.getScrollX());
        json.put(SCROLL_Y, group.getScrollY());
        return json;
    }
}
