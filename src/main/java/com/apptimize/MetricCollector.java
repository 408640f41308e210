/*
 * A ChangeListener that appends each visited node implementing Metric to the caller's list and
 * ignores every other node.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every metric node of a tree.
 */
class MetricCollector extends ChangeListener {
    final ExperimentMetadata owner;
    final List<Metric> result;

    MetricCollector(ExperimentMetadata owner, List<Metric> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onChanged(TreeNode node) {
        if (node instanceof Metric) {
            result.add((Metric) node);
        }
    }
}
