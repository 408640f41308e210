package com.apptimize;

/**
 * Thrown when the start properties hold an unknown key or a value that can't be read.
 */
public class PropertyException extends RuntimeException {
    public PropertyException(String message) {
        super(message);
    }
}
