/*
 * Looks up fields and methods by name through reflection, starting at the given class and walking
 * up its superclasses so that private and inherited members are found alike, and makes each found
 * member accessible. The value readers are built on findField. The last two helpers describe a
 * class for the runtime.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reflection on declared fields and methods, searched up the class hierarchy.
final class FieldUtil {
    static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // Each level of the chain, up to Object, must be asked in turn, because getDeclaredField
        // sees only the class's own fields. When a name is shadowed, the nearest declaration wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name; the message carries just the
        // name.
        throw new NoSuchFieldException(name);
    }

    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                // The parameter types must match exactly, so a subclass overload with the same
                // name but other types does not stop the search going upward.
                final Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A missing field answers false, but a null object still throws from getClass.
     */
    static boolean hasField(Object object, String name) {
        try {
            findField(object.getClass(), name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    static Object getFieldValue(Object object, String name) throws NoSuchFieldException, IllegalAccessException {
        return findField(object.getClass(), name).get(object);
    }

    static long getLongField(Object object, String name) throws NoSuchFieldException, IllegalAccessException {
        return findField(object.getClass(), name).getLong(object);
    }

    static int getIntField(Object object, String name) throws NoSuchFieldException, IllegalAccessException {
        return findField(object.getClass(), name).getInt(object);
    }

    /** The class's type descriptor, as the runtime writes it. */
    static String classDescriptor(Class<?> type) {
        // For example, java.lang.String gives Ljava/lang/String;.
        return "L" + type.getName().replace('.', '/') + ";";
    }

    /** The path of the code the class was loaded from: the app's package. */
    static String classSourcePath(TaskQueue sdkContext, Class<?> type) {
        // Reads the source directory from the application info of the transport handle; the handle
        // must be a Context or the cast throws ClassCastException.
        return ((Context) sdkContext.getTransport().getHandle()).getApplicationInfo().sourceDir;
    }
}
