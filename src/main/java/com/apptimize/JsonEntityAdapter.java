package com.apptimize;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

// Wraps a converter so that each entity also writes its own data into the JSON
// and takes its state from the JSON it was read from.
public class JsonEntityAdapter<E extends DrawableWrapper> implements Converter<JSONObject, E> {

    public static <E extends DrawableWrapper> JsonEntityAdapter create(final Converter<JSONObject, E> delegate) {
        return new JsonEntityAdapter<>(delegate);
    }

    private Converter<JSONObject, E> delegate;

    private JsonEntityAdapter(Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject serialize(E from) throws JSONException {
        final JSONObject json = delegate.serialize(from);

        from.writeJson(json);

        return json;
    }

    @Override
    public E deserialize(JSONObject from) throws JSONException, ParseException {
        final E deserialized = delegate.deserialize(from);
        deserialized.setState(DrawableState.fromJson(from));
        return deserialized;
    }

    @Override
    public Class<JSONObject> serializedClass() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> deserializedClass() {
        return delegate.deserializedClass();
    }
}
