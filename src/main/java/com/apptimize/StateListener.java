/*
 * Three callbacks: an update carrying two ExperimentConfig values, a change with an initializing
 * flag, and a reset.
 */
package com.apptimize;

public interface StateListener
{
    public void onUpdate(ExperimentConfig expectedConfig, ExperimentConfig currentConfig, SingleUpdate singleUpdate);

    public void onChanged(boolean initializing, ConfigUpdate featureFlagChangeDetected);

    public void onReset();

}
