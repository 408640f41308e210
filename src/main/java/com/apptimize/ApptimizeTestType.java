package com.apptimize;

/**
 * The type of a test, by the name the metadata gives it.
 */
public final class ApptimizeTestType {
    private final String typeName;

    private ApptimizeTestType(String typeName) {
        this.typeName = typeName;
    }

    public static ApptimizeTestType ParseName(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        return new ApptimizeTestType(name);
    }

    public String getTypeName() {
        return typeName;
    }
}
