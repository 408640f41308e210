/*
 * Searches a tree for one test definition: plain nodes never match, and a TestDefinition matches
 * when its creation time in milliseconds equals valueID.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Matches the test definition with the given id and keeps it.
 */
class ValueFinder extends AbstractMatcher {
    final ExperimentMetadata owner;
    final long valueID;
    final AtomicReference<TestDefinition> result;

    ValueFinder(ExperimentMetadata owner, long valueID, AtomicReference<TestDefinition> result) {
        this.owner = owner;
        this.valueID = valueID;
        this.result = result;
    }

    @Override
    public boolean visit(TreeNode node) {
        return false;
    }

    @Override
    public boolean visit(TestDefinition node) {
        if (node.getCreatedAtMillis() != valueID) {
            return false;
        }
        // On a match the node goes into the caller's shared reference, and true ends the search.
        result.set(node);
        return true;
    }
}
