/*
 * Installs a new experiment tree and applies results to it, unless the processor's current tree is
 * newer and comes from the default source. The sequence number decides between competing tasks. A
 * stale task returns at once and never runs its completion callback. An accepted task first stores
 * its tree in metaMetaDataHolder, then calls applyResults with a filter state bound to its own
 * sequence.
 */
package com.apptimize;

import java.util.Set;

class ApplyResultsTask extends BaseTask
{

    final ExperimentProcessor experimentProcessor;
    final ConfigUpdate         previousResults;
    final ExperimentTree       newMetaMetaData;
    final ExperimentMetadata    newMetaData;
    final BaseTask             completionCallback;
    final int                  sequenceNumber;   // to ensure order
    final Set                  variantsForced;
    final EvalContext          filterState;

    ApplyResultsTask(ExperimentProcessor experimentProcessor, final int sequenceNumber,
            ExperimentTree newMetaMetaData, ExperimentMetadata newMetaData, ConfigUpdate previousResults,
            Set variantsForced, EvalContext filterState, BaseTask completionCallback)
    {
        this.experimentProcessor = experimentProcessor;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResults = previousResults;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    public void run()
    {
        final ExperimentTree currentMetaMetaData = experimentProcessor.getCurrentTree();
        if (currentMetaMetaData != null) {
            // All three conditions must hold to skip. For example, a current tree at 5 against
            // this task's 4, with the default source, returns early. Equal numbers, a null source
            // or any other source fall through and overwrite the current tree.
            if (currentMetaMetaData.getHeader().getSequenceNumber() > sequenceNumber)
                if (currentMetaMetaData.getSource() != null)
                    if (Exceptions.defaultSource().equals(currentMetaMetaData.getSource())) {
                        // current tree has a higher sequence number; keep it
                        return; // and don't run completion, either
                    }
        }

        experimentProcessor.metaMetaDataHolder.set(newMetaMetaData);
        ExperimentProcessor.applyResults(experimentProcessor, newMetaData, previousResults, newMetaMetaData,
                variantsForced, filterState.forSequence(sequenceNumber));

        // Here the callback may be null, unlike in the sibling tasks, which call theirs unchecked.
        if (completionCallback != null)
            completionCallback.run();
    }

}
