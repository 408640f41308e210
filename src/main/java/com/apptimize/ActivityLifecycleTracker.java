package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTracker implements ActivityListener
{

    final com.apptimize.ActivityRegistry registry;

    private ActivityLifecycleTracker(com.apptimize.ActivityRegistry activityregistry)
    {
        registry = activityregistry;
    }

    ActivityLifecycleTracker(com.apptimize.ActivityRegistry activityregistry, com.apptimize.AccessMarker accessmarker)
    {
        this(activityregistry);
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
        boolean flag;
        synchronized(registry)
        {
            if(!registry.activities.contains(activity))
            {
                return;
            }
            registry.activities.remove(activity);
            flag = registry.activities.isEmpty();
        }
        if(flag)
        {
            com.apptimize.ActivityRegistry.setForeground(registry, false);
        }
    }
}
