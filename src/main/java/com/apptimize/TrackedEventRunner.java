/*
 * Runs the task it is given when an experiment starts or finishes, but for a resource experiment
 * first makes sure the resources it needs have been fetched. A non-resource experiment runs the
 * task at once. For a resource experiment, the needed resources come from
 * CategoryStore.collectResources with the handler found in the owner's current registry. Resources
 * already present in owner.loadedResources are left out, and the rest are fetched on
 * owner.executor, each fetch getting a PendingFetchCallback that shares one AtomicInteger
 * countdown.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a task once the resources an experiment needs have been loaded.
 */
class TrackedEventRunner implements CallbackHandler {
    /**
     * Logged when collecting an experiment's resources fails.
     */
    private static final String logMessage = decode("");

    final CategoryStore owner;

    // Strings are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    TrackedEventRunner(CategoryStore owner) {
        this.owner = owner;
    }

    @Override
    public void onStart(ExperimentBase experiment, BaseTask taskOnStart) {
        dispatch(experiment, taskOnStart, TriggerMoment.ON_START);
    }

    @Override
    public void onFinish(ExperimentBase experiment, BaseTask taskOnFinish) {
        dispatch(experiment, taskOnFinish, TriggerMoment.ON_FINISH);
    }

    /**
     * Looks the handler up by experiment key in whatever registry owner.registry.current() returns
     * at dispatch time.
     */
    private ExperimentHandler resolveHandler(ExperimentBase experiment) {
        return owner.registry.current().find(experiment.getKey());
    }

    private void dispatch(final ExperimentBase triggerExperiment, final BaseTask onComplete, final TriggerMoment triggerMoment) {
        final int level = BaseEvent.debugLevel;

        if (triggerExperiment instanceof ResourceExperiment) {
            Set updates = null;
            try {
                updates = CategoryStore.collectResources((ResourceExperiment) triggerExperiment, resolveHandler(triggerExperiment));
            } catch (ResolveException e) {
                AppLog.warningForcedWithThrowable(CategoryStore.TAG, logMessage, e);
                // After a failed lookup a finish task still runs so that the finish step is not
                // lost, while a start task is not run.
                if (triggerMoment == TriggerMoment.ON_FINISH) {
                    onComplete.run();
                }
                return;
            }

            // Every needed resource is registered with the owner, including those already loaded.
            owner.registerResources(updates);

            // Works on a copy so the collected set is left as it was; for example, needed {a, b,
            // c} with b loaded leaves {a, c} and a countdown of 2.
            Set<String> unloaded = new HashSet<String>(updates);
            unloaded.removeAll(owner.loadedResources.keySet());

            // With nothing left to fetch, the task runs right away.
            if (unloaded.isEmpty()) {
                onComplete.run();
                if (level == 0) {
                    return;
                }
            }

            AtomicInteger remaining = new AtomicInteger(unloaded.size());

            for (String url: unloaded) {
                submitTask(url, new PendingFetchCallback(this, remaining, onComplete, triggerMoment));
                if (level != 0) { break ;}
            }
        } else {
            onComplete.run();
        }
    }

    /**
     * Wraps the key and callback in a UrlFetchTask and submits it to the owner's executor.
     */
    private void submitTask(String key, FetchCallback task) {
        owner.executor.submit(new UrlFetchTask(this, key, task));
    }
}
