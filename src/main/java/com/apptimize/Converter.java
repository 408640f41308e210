package com.apptimize;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Converts a value between its JSON form (S) and its Java form (T).
 */
public interface Converter<S, T> {
    S serialize(T value) throws JSONException;

    T deserialize(S value) throws JSONException, ParseException;

    Class<S> serializedClass();

    Class<? extends T> deserializedClass();
}
