package com.apptimize;

import org.json.JSONObject;

public class NullableObjectConverter implements Converter<Object, EmptyDrawableWrapper> {
    @Override
    public Class<Object> getJavaType() { return Object.class; }
    @Override
    public Class<EmptyDrawableWrapper> getJsonType() { return EmptyDrawableWrapper.class; }

    @Override
    public Object toNullJson(EmptyDrawableWrapper sentinel) {
        return JSONObject.NULL;
    }

    @Override
    public EmptyDrawableWrapper fromObject(Object object) {
        return new EmptyDrawableWrapper();
    }
}
