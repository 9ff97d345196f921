package com.valdanor.pinduoduo.aop_defensor;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class SafeUtils {

    public static boolean equals(Object receiver, Object other) {
        return SafeCollections.equals(receiver, other);
    }

    public static boolean exists(File file) {
        return SafeCollections.exists(file);
    }

    public static <V> V get(Map<?, V> map, Object key) {
        return SafeCollections.get(map, key);
    }

    public static <T> T get(List<T> list, int index) {
        return SafeCollections.get(list, index);
    }

    public static String getAbsolutePath(File file) {
        return SafeCollections.getAbsolutePath(file);
    }

    public static File getFilesDir(Context context) {
        return SafeCollections.getFilesDir(context);
    }

    public static String getMessage(Throwable t) {
        return SafeCollections.getMessage(t);
    }

    public static <V> V getOrNull(Map<?, V> map, Object key) {
        return SafeCollections.get(map, key);
    }

    public static <T> Iterator<T> iterator(Collection<? extends T> collection) {
        return SafeCollections.iterator(collection);
    }

    public static Object put(Map map, Object key, Object value) {
        return SafeCollections.put(map, key, value);
    }

    public static Object putSafely(Map map, Object key, Object value) {
        return SafeCollections.put(map, key, value);
    }

    public static void setText(TextView view, CharSequence text) {
        SafeCollections.setText(view, text);
    }

    public static void setVisibility(View view, int visibility) {
        SafeCollections.setVisibility(view, visibility);
    }

    public static int size(Collection<?> collection) {
        return SafeCollections.size(collection);
    }
}
