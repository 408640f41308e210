package com.apptimize;

import java.lang.reflect.Method;

/**
 * Life cycle callbacks of a tracked component.
 */
public interface LifecycleCallbacks extends ComponentNode {
    public void onCreate();

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

    /**
     * @param aBinding binding to use
     * @param ref method to bind
     */
    public <S, T, V> void bindMethod(ViewBinding<S, T, V> aBinding, Method ref);

    /**
     * @param aParent element representing this component's parent
     * @param aIndex index of this component's attachment
     */
    public void attachTo(ComponentNode aParent, Integer aIndex);
}
