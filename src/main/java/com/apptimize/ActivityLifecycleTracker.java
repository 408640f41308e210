/*
 * Keeps a shared registry's set of active activities in step with lifecycle events. Start and
 * resume add the activity and notify the registry, saving instance state notifies it again, and
 * pause untracks it. Stop removes the activity and marks the app as out of the foreground once the
 * set is empty. Create and destroy do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTracker implements ActivityListener
{

    final com.apptimize.ActivityRegistry registry;

    private ActivityLifecycleTracker(com.apptimize.ActivityRegistry registry)
    {
        this.registry = registry;
    }

    /**
     * The marker is accepted but not stored, so only the registry is kept.
     */
    ActivityLifecycleTracker(com.apptimize.ActivityRegistry registry, com.apptimize.AccessMarker marker)
    {
        this(registry);
    }

    @Override
    public void onCreate(Activity activity)
    {
    }

    @Override
    public void onDestroy(Activity activity)
    {
    }

    @Override
    public void onPause(Activity activity)
    {
        registry.untrackActivity(activity);
    }

    @Override
    public void onSaveInstanceState(Activity activity)
    {
        com.apptimize.ActivityRegistry.notifyChanged(registry, activity);
    }

    @Override
    public void onResume(Activity activity)
    {
        onStart(activity);
    }

    @Override
    public void onStart(Activity activity)
    {
        registry.trackActivity(activity);
        com.apptimize.ActivityRegistry.notifyChanged(registry, activity);
    }

    @Override
    public void onStop(Activity activity)
    {
        boolean empty;
        // The membership check, removal and emptiness test run as one step under the registry's
        // lock, so other code locking the registry cannot slip an add between them. The foreground
        // change happens only after the lock is released.
        synchronized(registry)
        {
            if(!registry.activities.contains(activity))
            {
                return;
            }
            registry.activities.remove(activity);
            empty = registry.activities.isEmpty();
        }
        if(empty)
        {
            com.apptimize.ActivityRegistry.setForeground(registry, false);
        }
    }
}
