package com.valdanor.pinduoduo.aop_defensor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Defensor hook for calls on collections, strings, arrays, files, views and throwables. Each call
 * runs the platform call it stands for; when that throws, the failure goes to CrashDefensorHandler
 * and the call returns its default (null, 0, false, "" or an empty iterator) instead.
 * The methods after the first block are the other names callers use for the same calls.
 */
public class SafeCollections {

    /**
     * 101: null receiver or argument, 102: index out of range, 103: any other runtime failure
     * (ClassCastException, UnsupportedOperationException, ConcurrentModificationException...).
     */
    private static void report(String call, RuntimeException e) {
        int type = e instanceof NullPointerException ? 101
                : e instanceof IndexOutOfBoundsException ? 102 : 103;
        CrashDefensorHandler.report(type, call + " throw " + e.getClass().getSimpleName(), e);
    }

    // ---- maps and lists ----

    /**
     * Takes the map raw, as callers put values of other types than the map declares.
     */
    @SuppressWarnings("unchecked")
    public static Object put(Map map, Object key, Object value) {
        try {
            return map.put(key, value);
        } catch (RuntimeException e) {
            report("Map.put()", e);
            return null;
        }
    }

    public static <V> V get(Map<?, V> map, Object key) {
        try {
            return map.get(key);
        } catch (RuntimeException e) {
            report("Map.get()", e);
            return null;
        }
    }

    public static <T> T get(List<T> list, int index) {
        try {
            return list.get(index);
        } catch (RuntimeException e) {
            report("List.get()", e);
            return null;
        }
    }

    public static <T> void add(List<T> list, int index, T element) {
        try {
            list.add(index, element);
        } catch (RuntimeException e) {
            report("List.add(index,element)", e);
        }
    }

    public static int size(Collection<?> collection) {
        try {
            return collection.size();
        } catch (RuntimeException e) {
            report("Collection.size()", e);
            return 0;
        }
    }

    public static int size(Map<?, ?> map) {
        try {
            return map.size();
        } catch (RuntimeException e) {
            report("Map.size()", e);
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Iterator<T> iterator(Collection<? extends T> collection) {
        try {
            return (Iterator<T>) collection.iterator();
        } catch (RuntimeException e) {
            report("Collection.iterator()", e);
            return Collections.<T>emptyList().iterator();
        }
    }

    // ---- arrays ----

    public static int get(int[] array, int index) {
        try {
            return array[index];
        } catch (RuntimeException e) {
            report("int[index]", e);
            return 0;
        }
    }

    public static long get(long[] array, int index) {
        try {
            return array[index];
        } catch (RuntimeException e) {
            report("long[index]", e);
            return 0L;
        }
    }

    public static float get(float[] array, int index) {
        try {
            return array[index];
        } catch (RuntimeException e) {
            report("float[index]", e);
            return 0f;
        }
    }

    public static short get(short[] array, int index) {
        try {
            return array[index];
        } catch (RuntimeException e) {
            report("short[index]", e);
            return 0;
        }
    }

    public static char get(char[] array, int index) {
        try {
            return array[index];
        } catch (RuntimeException e) {
            report("char[index]", e);
            return 0;
        }
    }

    public static <T> T get(T[] array, int index) {
        try {
            return array[index];
        } catch (RuntimeException e) {
            report("Object[index]", e);
            return null;
        }
    }

    // ---- strings ----

    public static int length(CharSequence s) {
        try {
            return s.length();
        } catch (RuntimeException e) {
            report("CharSequence.length()", e);
            return 0;
        }
    }

    public static boolean equals(Object receiver, Object other) {
        try {
            return receiver.equals(other);
        } catch (RuntimeException e) {
            report("Object.equals()", e);
            return false;
        }
    }

    public static boolean equalsIgnoreCase(String receiver, String other) {
        try {
            return receiver.equalsIgnoreCase(other);
        } catch (RuntimeException e) {
            report("String.equalsIgnoreCase()", e);
            return false;
        }
    }

    public static int hashCode(Object receiver) {
        try {
            return receiver.hashCode();
        } catch (RuntimeException e) {
            report("Object.hashCode()", e);
            return 0;
        }
    }

    public static int identityHash(Object o) {
        return System.identityHashCode(o);
    }

    public static String[] split(String s, String regex) {
        try {
            return s.split(regex);
        } catch (RuntimeException e) {
            report("String.split()", e);
            return new String[0];
        }
    }

    public static String trim(String s) {
        try {
            return s.trim();
        } catch (RuntimeException e) {
            report("String.trim()", e);
            return "";
        }
    }

    public static int indexOf(String s, String str) {
        try {
            return s.indexOf(str);
        } catch (RuntimeException e) {
            report("String.indexOf()", e);
            return -1;
        }
    }

    public static int indexOf(String s, int ch) {
        try {
            return s.indexOf(ch);
        } catch (RuntimeException e) {
            report("String.indexOf()", e);
            return -1;
        }
    }

    public static int lastIndexOf(String s, String str) {
        try {
            return s.lastIndexOf(str);
        } catch (RuntimeException e) {
            report("String.lastIndexOf()", e);
            return -1;
        }
    }

    public static boolean startsWith(String s, String prefix) {
        try {
            return s.startsWith(prefix);
        } catch (RuntimeException e) {
            report("String.startsWith()", e);
            return false;
        }
    }

    public static boolean contains(String s, CharSequence part) {
        try {
            return s.contains(part);
        } catch (RuntimeException e) {
            report("String.contains()", e);
            return false;
        }
    }

    public static char[] toCharArray(String s) {
        try {
            return s.toCharArray();
        } catch (RuntimeException e) {
            report("String.toCharArray()", e);
            return new char[0];
        }
    }

    public static String valueOf(Object o) {
        return String.valueOf(o);
    }

    // ---- files and context ----

    public static boolean exists(File file) {
        try {
            return file.exists();
        } catch (RuntimeException e) {
            report("File.exists()", e);
            return false;
        }
    }

    public static String getAbsolutePath(File file) {
        try {
            return file.getAbsolutePath();
        } catch (RuntimeException e) {
            report("File.getAbsolutePath()", e);
            return "";
        }
    }

    public static String getPath(File file) {
        try {
            return file.getPath();
        } catch (RuntimeException e) {
            report("File.getPath()", e);
            return "";
        }
    }

    /**
     * An IOException is a checked failure the caller could not have handled here, so it falls back
     * to the absolute path after reporting.
     */
    public static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            report("File.getCanonicalPath()", new IllegalStateException(e));
            return file.getAbsolutePath();
        } catch (RuntimeException e) {
            report("File.getCanonicalPath()", e);
            return "";
        }
    }

    public static String getFileName(File file) {
        try {
            return file.getName();
        } catch (RuntimeException e) {
            report("File.getName()", e);
            return "";
        }
    }

    public static File getFilesDir(Context context) {
        try {
            return context.getFilesDir();
        } catch (RuntimeException e) {
            report("Context.getFilesDir()", e);
            return null;
        }
    }

    public static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (RuntimeException e) {
            report("Context.getPackageName()", e);
            return "";
        }
    }

    public static String getMainProcessName(Context context) {
        try {
            return context.getApplicationInfo().processName;
        } catch (RuntimeException e) {
            report("Context.getApplicationInfo().processName", e);
            return "";
        }
    }

    public static String getProcessName(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            }
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == Process.myPid()) {
                        return info.processName;
                    }
                }
            }
            return "";
        } catch (RuntimeException e) {
            report("ActivityManager.getRunningAppProcesses()", e);
            return "";
        }
    }

    public static Object getSystemService(Context context, String name) {
        try {
            return context.getSystemService(name);
        } catch (RuntimeException e) {
            report("Context.getSystemService()", e);
            return null;
        }
    }

    public static String getString(SharedPreferences prefs, String key, String defValue) {
        try {
            return prefs.getString(key, defValue);
        } catch (RuntimeException e) {
            report("SharedPreferences.getString()", e);
            return defValue;
        }
    }

    /**
     * An opaque uri (mailto:, tel:) makes getQueryParameter throw UnsupportedOperationException;
     * it then counts as having no such parameter.
     */
    public static String getQueryParameter(Uri uri, String key) {
        try {
            return uri.getQueryParameter(key);
        } catch (RuntimeException e) {
            report("Uri.getQueryParameter()", e);
            return null;
        }
    }

    // ---- views ----

    public static void setText(TextView view, CharSequence text) {
        try {
            view.setText(text);
        } catch (RuntimeException e) {
            report("TextView.setText()", e);
        }
    }

    public static void setVisibility(View view, int visibility) {
        try {
            view.setVisibility(visibility);
        } catch (RuntimeException e) {
            report("View.setVisibility()", e);
        }
    }

    public static View inflate(Context context, int resource, ViewGroup root) {
        try {
            return LayoutInflater.from(context).inflate(resource, root);
        } catch (RuntimeException e) {
            report("LayoutInflater.inflate()", e);
            return null;
        }
    }

    // ---- throwables ----

    public static String getMessage(Throwable t) {
        try {
            return t.getMessage();
        } catch (RuntimeException e) {
            report("Throwable.getMessage()", e);
            return "";
        }
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    // ---- other names for the calls above ----

    public static Object safePut(Map map, Object key, Object value) {
        return put(map, key, value);
    }

    public static Object mapPut(Map map, Object key, Object value) {
        return put(map, key, value);
    }

    public static Object putSafe(Map map, Object key, Object value) {
        return put(map, key, value);
    }

    public static Object putIntoMap(Map map, Object key, Object value) {
        return put(map, key, value);
    }

    public static Object putValue(Map map, Object key, Object value) {
        return put(map, key, value);
    }

    public static Object a(Map map, Object key, Object value) {
        return put(map, key, value);
    }

    public static <V> V mapGet(Map<?, V> map, Object key) {
        return get(map, key);
    }

    public static <V> V getFromMap(Map<?, V> map, Object key) {
        return get(map, key);
    }

    public static <V> V getValue(Map<?, V> map, Object key) {
        return get(map, key);
    }

    public static <V> V safeGet(Map<?, V> map, Object key) {
        return get(map, key);
    }

    public static <T> T safeGet(List<T> list, int index) {
        return get(list, index);
    }

    public static <T> T listGet(List<T> list, int index) {
        return get(list, index);
    }

    public static <T> T getAt(List<T> list, int index) {
        return get(list, index);
    }

    public static <T> T getItem(List<T> list, int index) {
        return get(list, index);
    }

    public static <T> T getFromList(List<T> list, int index) {
        return get(list, index);
    }

    public static <T> T getSafe(List<T> list, int index) {
        return get(list, index);
    }

    public static <T> void addItem(List<T> list, int index, T element) {
        add(list, index, element);
    }

    public static int listSize(Collection<?> collection) {
        return size(collection);
    }

    public static int sizeOf(Collection<?> collection) {
        return size(collection);
    }

    public static int safeSize(Collection<?> collection) {
        return size(collection);
    }

    public static int safeSize(Map<?, ?> map) {
        return size(map);
    }

    public static int a(Collection<?> collection) {
        return size(collection);
    }

    public static int mapSize(Map<?, ?> map) {
        return size(map);
    }

    public static <T> Iterator<T> iteratorOf(Collection<? extends T> collection) {
        return iterator(collection);
    }

    public static <T> Iterator<T> safeIterator(Collection<? extends T> collection) {
        return iterator(collection);
    }

    public static <T> Iterator<T> listIterator(Collection<? extends T> collection) {
        return iterator(collection);
    }

    public static <T> Iterator<T> b(Collection<? extends T> collection) {
        return iterator(collection);
    }

    public static int getInt(int[] array, int index) {
        return get(array, index);
    }

    public static int intAt(int[] array, int index) {
        return get(array, index);
    }

    public static int arrayGet(int[] array, int index) {
        return get(array, index);
    }

    public static int safeGet(int[] array, int index) {
        return get(array, index);
    }

    public static int getSafe(int[] array, int index) {
        return get(array, index);
    }

    public static int a(int[] array, int index) {
        return get(array, index);
    }

    public static long valueAt(long[] array, int index) {
        return get(array, index);
    }

    public static long getLongAt(long[] array, int index) {
        return get(array, index);
    }

    public static float getFloat(float[] array, int index) {
        return get(array, index);
    }

    public static float safeFloatAt(float[] array, int index) {
        return get(array, index);
    }

    public static short shortAt(short[] array, int index) {
        return get(array, index);
    }

    public static char charAt(char[] array, int index) {
        return get(array, index);
    }

    public static int safeLength(CharSequence s) {
        return length(s);
    }

    public static int stringLength(CharSequence s) {
        return length(s);
    }

    public static int charSequenceLength(CharSequence s) {
        return length(s);
    }

    public static int safeSequenceLength(CharSequence s) {
        return length(s);
    }

    public static boolean safeEquals(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean isEqual(Object receiver, Object other) {
        return equals(receiver, other);
    }

    /** Two nulls are equal, as the callers read it (LocalCompInfoManagerImpl.getLocalComp). */
    public static boolean equal(Object receiver, Object other) {
        return receiver == null ? other == null : equals(receiver, other);
    }

    public static boolean stringEquals(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean equalsSafe(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean areEqual(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean textEquals(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean equalsSafely(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean objectEquals(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean isStringEqual(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean safeStringEquals(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean sameText(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean isSame(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean equalsString(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean equalsObject(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean isEnabled(Object receiver, Object other) {
        return equals(receiver, other);
    }

    public static boolean safeEqualsIgnoreCase(String receiver, String other) {
        return equalsIgnoreCase(receiver, other);
    }

    public static int safeHashCode(Object receiver) {
        return hashCode(receiver);
    }

    public static int hash(Object receiver) {
        return hashCode(receiver);
    }

    public static int hashCodeOf(Object receiver) {
        return hashCode(receiver);
    }

    public static int hashOf(Object receiver) {
        return hashCode(receiver);
    }

    public static int stringHashCode(String receiver) {
        return hashCode(receiver);
    }

    public static int a(Object receiver) {
        return hashCode(receiver);
    }

    public static String identityTag(Object o) {
        return Integer.toHexString(identityHash(o));
    }

    public static String[] safeSplit(String s, String regex) {
        return split(s, regex);
    }

    public static String[] splitSafe(String s, String regex) {
        return split(s, regex);
    }

    /**
     * Number of segments of a dotted version name, as split(s, "\\.") gives them.
     */
    public static int countSegments(String version) {
        return split(version, "\\.").length;
    }

    public static String safeTrim(String s) {
        return trim(s);
    }

    public static String trimSafe(String s) {
        return trim(s);
    }

    public static String normalize(String s) {
        return trim(s);
    }

    public static int indexOfChar(String s, int ch) {
        return indexOf(s, ch);
    }

    public static String stringValueOf(Object o) {
        return valueOf(o);
    }

    public static String safeString(Object o) {
        return valueOf(o);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean fileExists(File file) {
        return exists(file);
    }

    public static boolean dirExists(File file) {
        return exists(file);
    }

    public static boolean isExistingFile(File file) {
        return exists(file);
    }

    public static boolean safeExists(File file) {
        return exists(file);
    }

    public static String getFilePath(File file) {
        return getPath(file);
    }

    public static File getStorageDir(Context context) {
        return getFilesDir(context);
    }

    public static String safeGetString(SharedPreferences prefs, String key, String defValue) {
        return getString(prefs, key, defValue);
    }

    public static void safeSetText(TextView view, CharSequence text) {
        setText(view, text);
    }

    public static void setTextSafe(TextView view, CharSequence text) {
        setText(view, text);
    }

    public static void setTextSafely(TextView view, CharSequence text) {
        setText(view, text);
    }

    public static void a(TextView view, CharSequence text) {
        setText(view, text);
    }

    public static void setVisibilitySafe(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void a(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static View inflateSafe(Context context, int resource, ViewGroup root) {
        return inflate(context, resource, root);
    }

    public static String safeMessage(Throwable t) {
        return getMessage(t);
    }

    public static String safeGetMessage(Throwable t) {
        return getMessage(t);
    }

    public static String exceptionMessage(Throwable t) {
        return getMessage(t);
    }

    public static String stackTraceOf(Throwable t) {
        return getStackTraceString(t);
    }

    public static String throwableToString(Throwable t) {
        return getStackTraceString(t);
    }

    public static String getThrowableString(Throwable t) {
        return getStackTraceString(t);
    }

    public static String toStackString(Throwable t) {
        return getStackTraceString(t);
    }

    public static String stackToString(Throwable t) {
        return getStackTraceString(t);
    }

    public static String getStackTrace(Throwable t) {
        return getStackTraceString(t);
    }

    public static String describe(Throwable t) {
        return getStackTraceString(t);
    }

    public static String format(Throwable t) {
        return getStackTraceString(t);
    }
}
