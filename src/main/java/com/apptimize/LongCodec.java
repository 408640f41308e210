/*
 * Parses decimal text into a Long; null or non-numeric text makes Long.valueOf throw
 * NumberFormatException.
 */
package com.apptimize;

final class LongCodec implements ValueCodec<Long> {
    @Override
    public Long decode(final String value) {
        return Long.valueOf(value);
    }
}
