package com.apptimize;

/**
 * The resources of an experiment could not be worked out.
 */
class ResolveException extends Exception {
    ResolveException(String message) {
        super(message);
    }
}
