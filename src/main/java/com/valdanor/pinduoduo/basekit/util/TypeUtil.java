package com.valdanor.pinduoduo.basekit.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeUtil {

    /**
     * The type argument of the nearest generic superclass of a callback class, as in
     * "new Callback<Foo>() {}" giving Foo; Object when there is none.
     */
    public static Type resolveCallbackType(Class<?> clazz) {
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            Type superType = current.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                return ((ParameterizedType) superType).getActualTypeArguments()[0];
            }
            current = current.getSuperclass();
        }
        return Object.class;
    }
}
