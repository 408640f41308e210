/*
 * Lets the controller check whether the hook platform can be enabled and is ready, start it, and
 * add or remove hooks on single methods.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

// The method-hook platform as SdkController drives it.
interface Instrumenter {
    boolean tryEnable(Context context, boolean disabled);

    boolean isReady();

    void start();

    void instrument(Method method, int arity, boolean hasCallSite);

    void uninstrument(Method method);

    boolean isEnabled();
}
