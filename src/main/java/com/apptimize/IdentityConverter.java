/*
 * A Converter that returns values unchanged in both directions. It reports the same class as both
 * the serialized and the deserialized type, so a binding can keep a value's own type.
 */
package com.apptimize;

public class IdentityConverter<T> implements Converter<T, T>
{
    private  Class<T> type;

    public static int mode;

    private
    IdentityConverter(Class<T> type)
    {
        this.type=type;
    }

    /**
     * The constructor is private, so this factory is the only way to build one.
     */
    public static <T> IdentityConverter<T> of(Class<T> type)
    {
        return new IdentityConverter<T>(type);
    }

    @Override
    public T deserialize(T value)
    {
        return value;
    }

    @Override
    public T serialize(T value)
    {
        return value;
    }

    @Override
    public Class<T> deserializedClass()
    {
        return type;
    }

    @Override
    public Class<T> serializedClass()
    {
        return type;
    }
}
