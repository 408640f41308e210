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

    public static <T> IdentityConverter<T> of(Class<T> type)
    {
        return new IdentityConverter<T>(type);
    }

    @Override
    public T convertFrom(T from)
    {
        return from;
    }

    @Override
    public T convertTo(T to)
    {
        return to;
    }

    @Override
    public Class<T> getTargetType()
    {
        return type;
    }

    @Override
    public Class<T> getSourceType()
    {
        return type;
    }
}
