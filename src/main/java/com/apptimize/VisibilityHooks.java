/*
 * Registers visibility as an editable view property with the pipeline.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visibility of views: one of visible, invisible and gone.
 */
final class VisibilityHooks {
    static final String VISIBILITY = "visibility";

    private VisibilityHooks() {
    }

    static void register(Pipeline pipeline) {
        // Maps the names used in JSON to View's int constants, so the converter turns "gone" into
        // View.GONE and back.
        JSONObject values = new JSONObject();
        try {
            values.put("visible", View.VISIBLE);
            values.put("invisible", View.INVISIBLE);
            values.put("gone", View.GONE);
        } catch (JSONException e) {
            AppLog.errorWithThrowable(Pipeline.TAG, VISIBILITY, e);
        }
        // The value is read and written through getVisibility and setVisibility on any View, and
        // setVisibility is hooked so that the app's own write re-applies the change.
        pipeline.attach(ViewBinding.of(VISIBILITY, Integer.class, new JsonIntegerConverter(values),
                ReflectiveAccessor.create(View.class, int.class, VISIBILITY, "getVisibility", "setVisibility")))
                .bind(pipeline, "setVisibility", int.class);
    }
}
