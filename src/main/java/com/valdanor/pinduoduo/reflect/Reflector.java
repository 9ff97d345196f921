package com.valdanor.pinduoduo.reflect;

import com.valdanor.core.log.Logger2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection on one class. The caller names itself (tag) for the log.
 */
public class Reflector<T> {
    private static final String TAG = "Reflector";

    private final Class<? extends T> clazz;
    private final String tag;

    private Reflector(Class<? extends T> clazz, String tag) {
        this.clazz = clazz;
        this.tag = tag;
    }

    public static <T> Reflector<T> of(Class<? extends T> clazz, String tag) {
        return new Reflector<>(clazz, tag);
    }

    /** clazz seen as its supertype superClass; ClassCastException if it is none. */
    public static <T> Reflector<T> ofSuper(Class<?> clazz, Class<T> superClass, String tag) {
        return new Reflector<T>(clazz.asSubclass(superClass), tag);
    }

    public static Reflector<Object> ofName(String className, boolean initialize, ClassLoader loader, String tag) throws ClassNotFoundException {
        return new Reflector<Object>(Class.forName(className, initialize, loader), tag);
    }

    /** A new instance through the no-argument constructor, or null when that fails. */
    public T newInstance() {
        try {
            Constructor<? extends T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger2.error(TAG, "%s newInstance of %s failed: %s", tag, clazz, e);
            return null;
        }
    }

    /** A declared method of the class or of its supertypes, made accessible. */
    public Method getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
