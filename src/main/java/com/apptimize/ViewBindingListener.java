/*
 * Forwards binding callbacks to the owning ScreenTracker: an activity bind records visibility, a
 * view bind schedules an object event with the id looked up for that reference, and unbind or
 * clearBinding removes the reference.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewBindingListener implements BindingCallback {

    final ScreenTracker owner;

    ViewBindingListener(ScreenTracker owner) { this.owner = owner; }

    @Override
    public void bindActivity(Object viewReference, Activity activity) {
        owner.rememberVisibility(viewReference, activity);
    }

    @Override
    public void unbind(Object viewReference) {
        owner.removeObject(viewReference);
    }

    @Override
    public void bindView(Object viewReference, View view) {
        // A null view is ignored, so no event is scheduled for it.
        if(view != null) {
            owner.scheduleObjectEvent(viewReference, view, owner.viewIds.get().lookup(viewReference));
        }
    }

    /**
     * Releasing does nothing here; only unbind and clearBinding remove the reference.
     */
    @Override
    public void onReleased(Object viewReference) {
    }

    @Override
    public void clearBinding(Object viewReference) {
        owner.removeObject(viewReference);
    }
}
