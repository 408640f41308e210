/*
 * Matches a node when either visitor accepts it; the second is tried only if the first rejects.
 */
package com.apptimize;

public class EitherMatcher extends AbstractMatcher {

    protected RuleVisitor first, second;

    public EitherMatcher(RuleVisitor first, RuleVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean visit(TreeNode node) {
        return node.matches(first) || node.matches(second);
    }
}
