package com.apptimize;

import java.util.List;

import org.json.JSONException;

/**
 * Once the images of a set of view changes are loaded, makes them the tracker's configuration and
 * updates the tracked views; dropped when a newer configuration came first.
 */
class ChangesLoadedCallback extends BaseTask {
    final ScreenTracker owner;
    final Integer level;
    final List<ExperimentInfo> experiments;

    ChangesLoadedCallback(ScreenTracker owner, Integer level, List<ExperimentInfo> experiments) {
        this.owner = owner;
        this.level = level;
        this.experiments = experiments;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (!Equality.valuesEqual(level, owner.configuration.getLevel())) {
                return;
            }
            try {
                owner.configuration = owner.configuration.next(experiments);
            } catch (JSONException e) {
                AppLog.warningWithThrowable(ScreenTracker.TAG, String.valueOf(level), e);
                return;
            }
        }
        owner.dispatcher.post(new NotifyBindersTask(this));
    }
}
