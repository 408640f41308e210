package com.apptimize;

public abstract class AbstractVisitor2
    implements RuleVisitor
{

    public AbstractVisitor2()
    {
    }

    public abstract boolean visit(TreeNode treenode);

    @Override
    public boolean visit(Constants constants)
    {
        return visit(((TreeNode) (constants)));
    }

    @Override
    public boolean visit(ExperimentConfig2 experimentconfig2)
    {
        return visit(((TreeNode) (experimentconfig2)));
    }

    @Override
    public boolean visit(MetricDefinition metricdefinition)
    {
        return visit(((TreeNode) (metricdefinition)));
    }

    @Override
    public boolean visit(OverrideRule overrideentry)
    {
        return visit(((TreeNode) (overrideentry)));
    }

    @Override
    public boolean visit(OverrideDefinition overridedefinition)
    {
        return visit(((TreeNode) (overridedefinition)));
    }

    @Override
    public boolean visit(RuleDefinition ruledefinition)
    {
        return visit(((TreeNode) (ruledefinition)));
    }

    @Override
    public boolean visit(TestDefinition testdefinition)
    {
        return visit(((TreeNode) (testdefinition)));
    }

    @Override
    public boolean visit(Targeting targeting)
    {
        return visit(((TreeNode) (targeting)));
    }
}
