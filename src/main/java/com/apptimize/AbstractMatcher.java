/*
 * Sends every typed visit of a rule tree back to one abstract visit(TreeNode), so a subclass
 * decides whether any kind of node matches in a single method. Each overload upcasts its argument
 * and returns the abstract method's answer unchanged, so the result never depends on which
 * overload the caller reached.
 */
package com.apptimize;

public abstract class AbstractMatcher
    implements RuleVisitor
{

    public AbstractMatcher()
    {
    }

    /**
     * Subclasses decide matches here, for every node type that the overloads below cover.
     */
    public abstract boolean visit(TreeNode node);

    @Override
    public boolean visit(Constants constants)
    {
        // The cast makes Java pick the abstract TreeNode overload. Without it, the call resolves
        // to this same visit(Constants) and recurses forever.
        return visit((TreeNode) constants);
    }

    @Override
    public boolean visit(ExperimentMetadata metadata)
    {
        return visit((TreeNode) metadata);
    }

    @Override
    public boolean visit(MetricDefinition metricDefinition)
    {
        return visit((TreeNode) metricDefinition);
    }

    @Override
    public boolean visit(OverrideRule overrideRule)
    {
        return visit((TreeNode) overrideRule);
    }

    @Override
    public boolean visit(OverrideDefinition overrideDefinition)
    {
        return visit((TreeNode) overrideDefinition);
    }

    @Override
    public boolean visit(RuleDefinition ruleDefinition)
    {
        return visit((TreeNode) ruleDefinition);
    }

    @Override
    public boolean visit(TestDefinition testDefinition)
    {
        return visit((TreeNode) testDefinition);
    }

    @Override
    public boolean visit(Targeting targeting)
    {
        return visit((TreeNode) targeting);
    }
}
