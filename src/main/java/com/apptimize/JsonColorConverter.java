package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonColorConverter<T> implements Converter<JSONObject, T>
{
    protected abstract T fromRgb(int i, int j, int k);

    @Override
    public Class<JSONObject> serializedClass()
    {
        return JSONObject.class;
    }

    protected abstract int[] toRgb(T obj);

    @Override
    public T deserialize(JSONObject jsonobject) throws JSONException
    {
        return fromRgb((int)(jsonobject.getDouble("") * 255D + 0.01D), (int)(jsonobject.getDouble("") * 255D + 0.01D), (int)(jsonobject.getDouble("") * 255D + 0.01D));
    }

    @Override
    public JSONObject serialize(T t) throws JSONException
    {
        int flags = IdentityConverter.mode;
        int[] aint = toRgb(t);
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("", aint[0] / 255D);
        jsonobject.put("", aint[1] / 255D);
        jsonobject.put("", aint[2] / 255D);
        jsonobject.put("", aint[3] / 255D);
        // flips the shared toggle whenever the mode flag is set
        if(flags != 0)
        {
            CaptureState.debug = !CaptureState.debug;
        }
        return jsonobject;
    }


}
