package com.apptimize;

import android.view.View;

import java.text.ParseException;

import org.json.JSONException;

/**
 * One editable property of a kind of view: its name, how its value is converted
 * to and from JSON (S) and how it is read and written on the view (V).
 */
public class ViewBinding<S, T, V> {
    static final String TAG = ViewBinding.class.getSimpleName();

    private final String name;
    private final Converter<S, T> converter;
    private final PropertyAccessor<T, V> accessor;

    private ViewBinding(String name, Converter<S, T> converter, PropertyAccessor<T, V> accessor) {
        this.name = name;
        this.converter = converter;
        this.accessor = accessor;
    }

    public static <S, T, V> ViewBinding<S, T, V> of(String name, Class<?> type, Converter<S, T> converter, PropertyAccessor<T, V> accessor) {
        return new ViewBinding<S, T, V>(name, converter, accessor);
    }

    public String getName() {
        return name;
    }

    boolean appliesTo(View view) {
        return accessor.getValueClass().isInstance(view);
    }

    // The property's current value on the view, in its JSON form.
    @SuppressWarnings("unchecked")
    public S getValue(View view) throws JSONException, ParseException {
        return converter.serialize(accessor.getValue((V) view));
    }

    // Sets the property from a value in its JSON form (or already in its Java form).
    @SuppressWarnings("unchecked")
    public void setValue(View view, Object value) {
        try {
            T converted = converter.serializedClass().isInstance(value) ? converter.deserialize((S) value) : (T) value;
            accessor.setValue((V) view, converted);
        } catch (JSONException e) {
            AppLog.warningWithThrowable(TAG, name, e);
        } catch (ParseException e) {
            AppLog.warningWithThrowable(TAG, name, e);
        } catch (ClassCastException e) {
            AppLog.warningWithThrowable(TAG, name, e);
        } catch (IllegalArgumentException e) {
            AppLog.warningWithThrowable(TAG, name, e);
        }
    }

    // Registers the view method that writes this property, so that a write by the app re-applies the change.
    public ViewBinding<S, T, V> bind(Pipeline pipeline, String methodName, Class<?> parameterType) {
        try {
            pipeline.addHook(this, FieldUtil.findMethod(accessor.getValueClass(), methodName, parameterType));
        } catch (NoSuchMethodException e) {
            AppLog.warningWithThrowable(TAG, name, e);
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ViewBinding)) {
            return false;
        }
        ViewBinding<?, ?, ?> that = (ViewBinding<?, ?, ?>) o;
        return name.equals(that.name) && accessor.getValueClass().equals(that.accessor.getValueClass());
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + accessor.getValueClass().hashCode();
    }
}
