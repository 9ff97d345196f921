package com.android.base.common.util;

public final class ObjectStringifier {

    /**
     * JSON form of object for logs; String.valueOf when it cannot be serialised.
     */
    public static String stringify(Object object) {
        return JsonUtils.toJson(object);
    }
}
