// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers of the kernel layer. Methods and fields are looked up on the given class and
 * then on its superclasses, and made accessible.
 */
public final class ReflectUtil {

    public static Method findMethod(Class<?> cls, String name, Class<?>... types) throws NoSuchMethodException {
        Class<?>[] parameterTypes = types == null ? new Class<?>[0] : types;
        for (Class<?> type = cls; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... types) throws NoSuchMethodException {
        return findMethod(cls, name, types);
    }

    public static Object invokeMethod(Object target, Class<?> cls, String name, Class<?>[] types, Object[] args)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return findMethod(cls, name, types).invoke(target, args == null ? new Object[0] : args);
    }

    public static Object invokeStaticMethod(ClassLoader loader, String className, String name)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return invokeMethod(null, Class.forName(className, true, loader), name, null, null);
    }

    public static Object getFieldValue(Class<?> cls, String name, Object target) throws NoSuchFieldException, IllegalAccessException {
        for (Class<?> type = cls; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }
}
