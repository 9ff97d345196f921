package com.android.base.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectUtils {

    /**
     * Calls method name, declared by cls, on target (null for a static method).
     */
    public static Object invokeMethod(Object target, Class<?> cls, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = cls.getDeclaredMethod(name, types == null ? new Class<?>[0] : types);
        method.setAccessible(true);
        return method.invoke(target, args == null ? new Object[0] : args);
    }

    /**
     * Like invokeMethod, but also finds the method in superclasses of cls.
     */
    public static Object invokeMethodInHierarchy(Object target, Class<?> cls, String name, Class<?>[] types, Object[] args) throws Exception {
        Class<?>[] parameterTypes = types == null ? new Class<?>[0] : types;
        for (Class<?> type = cls; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method.invoke(target, args == null ? new Object[0] : args);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    /**
     * Value of field name, declared by cls, in target.
     */
    public static Object getField(Class<?> cls, String name, Object target) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Sets field name, declared by cls, in target to value.
     */
    public static void setField(Object target, Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
