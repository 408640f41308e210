/*
 * Reads a custom attribute from the evaluation context's attribute map by its name.
 */
package com.apptimize;

/**
 * A custom attribute, by name.
 */
public class NumberSource extends ValueProvider {
    NumberSource(String name) {
        // Tags the provider with kind "custom" and the attribute name.
        super("custom", name);
    }

    @Override
    public Object getValue(EvalContext context) {
        // An absent name yields whatever the map's get gives for a missing key.
        return context.getCustomAttributes().get(name);
    }
}
