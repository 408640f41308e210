package com.apptimize;

/**
 * A code-block test: its public no-argument methods are the variants, run by name; baseline() is the original.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
