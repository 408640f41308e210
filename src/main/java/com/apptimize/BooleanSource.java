/*
 * Supplies a targeting value: the feature flag of this source's name, looked up in the evaluation
 * context's flag map.
 */
package com.apptimize;

/**
 * A feature flag, by name.
 */
public class BooleanSource extends ValueProvider {
    BooleanSource(String name) {
        super("flag", name);
    }

    @Override
    public Object getValue(EvalContext context) {
        return context.getFeatureFlags().get(name);
    }
}
