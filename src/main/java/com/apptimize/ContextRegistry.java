package com.apptimize;

// Formats an exception for a report.
final class ContextRegistry {
    static String format(Throwable throwable) {
        return throwable.getClass().getName() + " " + throwable.getMessage();
    }
}
