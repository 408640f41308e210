package com.apptimize;

import java.util.List;

/**
 * Collects the changes that the metric actions of a tree carry.
 */
class SegmentCollector extends ChangeListener {
    final ExperimentMetadata owner;
    final List<ExperimentInfo> result;

    SegmentCollector(ExperimentMetadata owner, List<ExperimentInfo> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onChanged(TreeNode node) {
        if (node instanceof MetricAction) {
            result.add(((MetricAction) node).getMetric());
        }
    }
}
