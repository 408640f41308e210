package com.apptimize;

/**
 * A screenshot could not be encoded.
 */
class ScreenshotException extends Exception {
    ScreenshotException(String message, Throwable cause) {
        super(message, cause);
    }
}
