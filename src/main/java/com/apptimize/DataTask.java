/*
 * Abstract named task that produces a result and accepts one back; tasks are required unless
 * overridden.
 */
package com.apptimize;

import org.json.JSONException;

public abstract class DataTask<T> {
    public abstract String getName();

    public boolean isOptional() {
        return false;
    }

    public abstract T getResult() throws JSONException;

    public abstract void setResult(T result) throws JSONException;
}
