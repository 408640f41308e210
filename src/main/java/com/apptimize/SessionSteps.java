package com.apptimize;

/**
 * The steps of a session's setup, run in order by {@link RunAllStepsTask}.
 */
abstract class SessionSteps {
    // opaque counter read by RunAllStepsTask; it stays at its neutral value
    static int flowCounter;

    abstract void prepare();

    abstract void loadState();

    abstract void restoreSettings();

    abstract void initStorage();

    abstract void initHandlers();

    abstract void registerCallbacks();

    abstract void startServices();

    abstract void applyConfiguration();

    abstract void notifyReady();

    abstract void finishSetup();
}
