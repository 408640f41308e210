package com.apptimize;

/**
 * Depth-first search that stops at the first node the wrapped visitor matches.
 */
class VisitorWrapper extends AbstractMatcher {
    private final RuleVisitor visitor;

    VisitorWrapper(RuleVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public boolean visit(TreeNode node) {
        if (node.matches(visitor)) {
            return true;
        }
        for (TreeNode child : node.getChildren()) {
            if (child.matches(this)) {
                return true;
            }
        }
        return false;
    }
}
