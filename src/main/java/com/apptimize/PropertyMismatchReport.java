/*
 * Holds the details of a property whose id, computed in another process, differs from the local
 * id, and formats them into one log line.
 */
package com.apptimize;

import java.util.Arrays;

/**
 * Error report: another process computed a different id for a property.
 */
class PropertyMismatchReport {
    final ProcessMessageHub hub;
    final String className;
    final String propertyName;
    final Object[] args;
    final long remotePropertyId;
    final long propertyId;

    PropertyMismatchReport(ProcessMessageHub hub, String className, String propertyName, Object[] args,
                           long remotePropertyId, long propertyId) {
        this.hub = hub;
        this.className = className;
        this.propertyName = propertyName;
        this.args = args;
        this.remotePropertyId = remotePropertyId;
        this.propertyId = propertyId;
    }

    /**
     * For class "A", property "p", args [1] and ids 5 and 7 this gives "A.p[1] 5 != 7";
     * Arrays.toString prints "null" for null args.
     */
    @Override
    public String toString() {
        return className + "." + propertyName + Arrays.toString(args) + " " + remotePropertyId + " != " + propertyId;
    }
}
