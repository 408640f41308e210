package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Accessor based on getters and setters of the class being inspected.
 */
public class ReflectiveAccessor<T, V> implements PropertyAccessor<T, V> {
    private Class<V> valueClass;
    private Class<T> targetClass;
    private String propertyName;
    private String getterMethod;
    private String setterMethod;
    public static boolean flowFlag;

    // Strings are kept XOR-masked and unmasked at class load.
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 68;
                    break;
                default:
                    mask = 93;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Create a ReflectiveAccessor using the default getter / setter names derived from the property name.
     * @param valueClass the class that declares the getter and setter
     * @param targetClass the single parameter argument type of the setter
     * @param propertyName the property name without any getter or setter prefix
     */
    public ReflectiveAccessor(Class<V> valueClass, Class<T> targetClass, String propertyName) {
        this(valueClass, targetClass, propertyName, getterName(targetClass, propertyName), setterName(propertyName));
    }

    private static String capitalize(String s) {
        if (s.equals("")) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    private static <T> String getterName(Class<T> targetClass, String propertyName) {
        if (targetClass != Boolean.class && targetClass != Boolean.TYPE) {
            return STRINGS[1] + capitalize(propertyName);
        }
        return STRINGS[0] + capitalize(propertyName);
    }

    private static <T> String setterName(String propertyName) {
        return STRINGS[8] + capitalize(propertyName);
    }

    /**
     * Create a ReflectiveAccessor with an explicitly named getter and setter
     * @param valueClass the class that declares the getter and setter
     * @param targetClass the single parameter argument type of the setter
     * @param propertyName the property name used in log messages
     * @param getterMethod the name of the zero parameter getter method
     * @param setterMethod the name of the one parameter setter method
     */
    public ReflectiveAccessor(Class<V> valueClass, Class<T> targetClass, String propertyName, String getterMethod, String setterMethod) {
        boolean flag = ReflectiveAccessor.flowFlag;
        this.valueClass = valueClass;
        this.targetClass = targetClass;
        this.propertyName = propertyName;
        this.getterMethod = getterMethod;
        this.setterMethod = setterMethod;
        if (flag) {
            FlowToggle.value = !FlowToggle.value;
        }
    }

    public static <T, V> ReflectiveAccessor<T, V> create(Class<V> valueClass, Class<T> targetClass, String propertyName, String getterMethod, String setterMethod) {
        return new ReflectiveAccessor<>(valueClass, targetClass, propertyName, getterMethod, setterMethod);
    }

    public static <T, V> ReflectiveAccessor<T, V> create(Class<V> valueClass, Class<T> targetClass, String propertyName) {
        return new ReflectiveAccessor<>(valueClass, targetClass, propertyName);
    }

    @Override
    public Class<V> getValueClass() {
        return valueClass;
    }

    @Override
    public Method getSetter() throws NoSuchMethodException {
        return findSetter(getValueClass());
    }

    @Override
    public void setValue(V obj, T val) {
        boolean flag = ReflectiveAccessor.flowFlag;
        try {
            Method setterMethod = findSetter(obj.getClass());
            setterMethod.invoke(obj, val);
        } catch (NoSuchMethodException e) {
            AppLog.warningWithThrowable(LogTags.reflection, String.format(STRINGS[6], propertyName, obj.toString()), e);
        } catch (IllegalAccessException e) {
            AppLog.warningWithThrowable(LogTags.reflection, String.format(STRINGS[5], propertyName, obj.toString()), e);
        } catch (InvocationTargetException e) {
            AppLog.warningWithThrowable(LogTags.reflection, String.format(STRINGS[7], propertyName, obj.toString()), e);
        }
        // Flip the shared flag only while toggling is enabled.
        if (!FlowToggle.value) {
            return;
        }
        ReflectiveAccessor.flowFlag = !flag;
    }

    @Override
    public T getValue(V obj) {
        try {
            Method getterMethod = findGetter(obj.getClass());
            @SuppressWarnings("unchecked")
            T value = (T) getterMethod.invoke(obj);
            return value;
        } catch (NoSuchMethodException e) {
            AppLog.warningWithThrowable(LogTags.reflection, String.format(STRINGS[4], propertyName, obj.toString()), e);
        } catch (IllegalAccessException e) {
            AppLog.warningWithThrowable(LogTags.reflection, String.format(STRINGS[3], propertyName, obj.toString()), e);
        } catch (InvocationTargetException e) {
            AppLog.warningWithThrowable(LogTags.reflection, String.format(STRINGS[2], propertyName, obj.toString()), e);
        }
        return null;
    }

    private Method findGetter(Class<?> targetClass) throws NoSuchMethodException {
        return targetClass.getMethod(getterMethod);
    }

    private Method findSetter(Class<?> targetClass) throws NoSuchMethodException {
        return targetClass.getMethod(setterMethod, this.targetClass);
    }
}
