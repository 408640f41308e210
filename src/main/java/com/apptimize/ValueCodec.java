package com.apptimize;

import org.json.JSONException;

/**
 * Reads a stored value back from its string form.
 */
public interface ValueCodec<T> {
    T decode(String value) throws JSONException;
}
