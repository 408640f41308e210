package com.apptimize;

/**
 * Matches true if any direct child matches the given filter.  Will bail early
 * whenever any child matches.
 *
 */
public class AnyChildMatcher extends AbstractMatcher
{
    private final RuleVisitor filter;

    public AnyChildMatcher(final RuleVisitor filter)
    {
        this.filter = filter;
    }

    @Override
    public boolean visit(final TreeNode treeNode)
    {
        final boolean breakEarly = ChangeListener.breakEarly;
        for (final TreeNode child : treeNode.getChildren())
        {
            if (child.matches(filter))
            {
                return true;
            }
            if (breakEarly)
            {
                break;
            }
        }
        return false;
    }
}
