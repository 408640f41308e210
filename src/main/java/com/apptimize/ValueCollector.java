/*
 * Gathers test definitions while a change listener walks nodes: each TestDefinition passed to
 * onChanged is appended to the caller's list, and other nodes are ignored.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every test definition of a tree.
 */
class ValueCollector extends ChangeListener {
    final ExperimentMetadata owner;
    final List<TestDefinition> result;

    ValueCollector(ExperimentMetadata owner, List<TestDefinition> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onChanged(TreeNode node) {
        if (node instanceof TestDefinition) {
            result.add((TestDefinition) node);
        }
    }
}
