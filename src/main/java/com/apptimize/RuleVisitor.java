package com.apptimize;

/**
 * Visitor over the nodes of the experiment metadata tree.
 */
public interface RuleVisitor {
    boolean visit(ExperimentMetadata node);

    boolean visit(RuleDefinition node);

    boolean visit(Targeting node);

    boolean visit(OverrideRule node);

    boolean visit(TestDefinition node);

    boolean visit(Constants node);

    boolean visit(MetricDefinition node);

    boolean visit(OverrideDefinition node);
}
