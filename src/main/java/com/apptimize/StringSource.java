/*
 * Value provider of type "attribute" that looks its name up in the evaluation context's attribute
 * map.
 */
package com.apptimize;

/**
 * A user attribute, by name.
 */
public class StringSource extends ValueProvider {
    StringSource(String name) {
        super("attribute", name);
    }

    @Override
    public Object getValue(EvalContext context) {
        return context.getAttributes().get(name);
    }
}
