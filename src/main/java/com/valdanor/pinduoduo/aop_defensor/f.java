package com.valdanor.pinduoduo.aop_defensor;

import android.view.View;
import android.widget.TextView;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class f {

    public static void a(View view, int visibility) {
        SafeCollections.setVisibility(view, visibility);
    }

    public static void a(TextView view, CharSequence text) {
        SafeCollections.setText(view, text);
    }

    public static Object a(Map map, Object key, Object value) {
        return SafeCollections.put(map, key, value);
    }

    public static int a(Collection<?> collection) {
        return SafeCollections.size(collection);
    }

    public static int a(Object receiver) {
        return SafeCollections.hashCode(receiver);
    }

    public static <T> Iterator<T> b(Collection<? extends T> collection) {
        return SafeCollections.iterator(collection);
    }
}
