/*
 * Converts between a color type and JSON through subclass RGB hooks. Serialize writes four
 * channels scaled from 0–255 down to 0–1, and deserialize scales three values back up to integers.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonColorConverter<T> implements Converter<JSONObject, T>
{
    protected abstract T fromRgb(int red, int green, int blue);

    @Override
    public Class<JSONObject> serializedClass()
    {
        return JSONObject.class;
    }

    protected abstract int[] toRgb(T obj);

    @Override
    public T deserialize(JSONObject json) throws JSONException
    {
        // Adding 0.01 before truncating keeps a product such as 127.9999 from dropping to 127, so
        // it becomes 128.
        return fromRgb((int)(json.getDouble("") * 255D + 0.01D), (int)(json.getDouble("") * 255D + 0.01D), (int)(json.getDouble("") * 255D + 0.01D));
    }

    @Override
    public JSONObject serialize(T color) throws JSONException
    {
        int flags = IdentityConverter.mode;
        // toRgb must return at least four entries because index 3 is written below. The mode is
        // read before conversion, and the toggle below depends on that value.
        int[] rgba = toRgb(color);
        JSONObject json = new JSONObject();
        json.put("", rgba[0] / 255D);
        json.put("", rgba[1] / 255D);
        json.put("", rgba[2] / 255D);
        json.put("", rgba[3] / 255D);
        // flips the shared toggle whenever the mode flag is set
        if(flags != 0)
        {
            CaptureState.debug = !CaptureState.debug;
        }
        return json;
    }


}
