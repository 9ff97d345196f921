package com.valdanor.foundation.basekit.utils;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;

public class ObjectUtils {

    /**
     * Hands obj to action only when obj is not null.
     */
    public static <T> void ifNotNull(T obj, Consumer<T> action) {
        if (obj != null && action != null) {
            action.accept(obj);
        }
    }
}
