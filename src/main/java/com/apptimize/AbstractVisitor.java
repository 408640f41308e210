/*
 * Lets a subclass handle every rule-tree node type in one place. Each typed visit overload casts
 * its node to TreeNode and passes it to the single abstract visit. Each overload then returns
 * true, whatever the subclass did.
 */
package com.apptimize;

public abstract class AbstractVisitor implements RuleVisitor {
    public static int counter = 0;

    /**
     * This is the only method a subclass must write; it receives nodes of all eight typed
     * overloads below.
     */
    public abstract void visit(TreeNode node);

    @Override
    public boolean visit(ExperimentMetadata node) {
        // The cast makes the call resolve to visit(TreeNode); without it, overload resolution
        // would pick this same method and recurse without end.
        this.visit((TreeNode) node);
        return true;
    }

    @Override
    public boolean visit(RuleDefinition node) {
        this.visit((TreeNode) node);
        return true;
    }

    @Override
    public boolean visit(Targeting node) {
        this.visit((TreeNode) node);
        return true;
    }

    @Override
    public boolean visit(OverrideRule node) {
        this.visit((TreeNode) node);
        return true;
    }

    @Override
    public boolean visit(TestDefinition node) {
        this.visit((TreeNode) node);
        return true;
    }

    @Override
    public boolean visit(Constants node) {
        this.visit((TreeNode) node);
        return true;
    }

    @Override
    public boolean visit(MetricDefinition node) {
        this.visit((TreeNode) node);
        return true;
    }

    @Override
    public boolean visit(OverrideDefinition node) {
        this.visit((TreeNode) node);
        return true;
    }
}
