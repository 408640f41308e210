/*
 * Static readers of an ApptimizeVar's package-level fields, for code elsewhere in the package.
 */
package com.apptimize;

final class VariableAccessor {
    private VariableAccessor() {
    }

    /**
     * Returns the code default, not a value set by metadata.
     */
    static Object getValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getQualifier(ApptimizeVar<?> var) {
        return var.qualifier;
    }
}
