package com.apptimize;

public abstract class DataTask<T> {
    public abstract String getName();

    public boolean isOptional() {
        return false;
    }

    public abstract T getResult();

    public abstract void setResult(T result);
}
