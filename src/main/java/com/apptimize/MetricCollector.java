package com.apptimize;

import java.util.List;

/**
 * Collects every metric node of a tree.
 */
class MetricCollector extends ChangeListener {
    final ExperimentConfig2 owner;
    final List<Metric> result;

    MetricCollector(ExperimentConfig2 owner, List<Metric> result) {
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
