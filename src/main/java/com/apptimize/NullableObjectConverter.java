/*
 * Converter that maps any EmptyDrawableWrapper to JSONObject.NULL and any incoming value back to a
 * fresh EmptyDrawableWrapper, never inspecting its input in either direction.
 */
package com.apptimize;

import org.json.JSONObject;

public class NullableObjectConverter implements Converter<Object, EmptyDrawableWrapper> {
    @Override
    public Class<Object> serializedClass() { return Object.class; }
    @Override
    public Class<EmptyDrawableWrapper> deserializedClass() { return EmptyDrawableWrapper.class; }

    @Override
    public Object serialize(EmptyDrawableWrapper sentinel) {
        return JSONObject.NULL;
    }

    @Override
    public EmptyDrawableWrapper deserialize(Object object) {
        return new EmptyDrawableWrapper();
    }
}
