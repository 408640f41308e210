package com.apptimize;

/**
 * A dynamic variable declared in code: its name, value type, code default and, for a code block, the block name.
 * The running values are read with VariableAccessor.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String qualifier;

    private ApptimizeVar(String name, String type, T defaultValue, String qualifier) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.qualifier = qualifier;
    }

    public static <T> ApptimizeVar<T> create(String name, String type, T defaultValue, String qualifier) {
        return VariableRegistry.register(new ApptimizeVar<T>(name, type, defaultValue, qualifier));
    }
}
