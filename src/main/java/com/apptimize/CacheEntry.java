package com.apptimize;

import java.util.Date;

/**
 * A file left by an earlier session: when it was last written and what it holds.
 */
final class CacheEntry {
    private final Date date;
    private final String log;
    private final Object details;

    CacheEntry(Date date, String log, Object details) {
        this.date = date;
        this.log = log;
        this.details = details;
    }

    Date getDate() {
        return date;
    }

    String getLog() {
        return log;
    }
}
