package com.apptimize;

/**
 * A detail of the platform the app runs on, by name.
 */
public class ContextSource extends ValueProvider {
    ContextSource(String name, TaskQueue sdkContext) {
        super("detail", name);
    }

    @Override
    public Object getValue(EvalContext context) {
        return context.getDetails().get(name);
    }
}
