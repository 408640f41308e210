package com.apptimize;

/**
 * Marker parameter of the package-access constructors (always passed as null).
 */
final class AccessMarker {
    private AccessMarker() {
    }
}
