/*
 * Static logging facade whose v, d, i, w and e overloads each forward their arguments unchanged to
 * an ILogger fetched from AdapterImplContainer on first use. The implementation is held in a
 * volatile field once a lookup succeeds. It is the same cached instance the container reads from
 * its own map when it reports load failures. Callers never construct this class and only use its
 * static methods.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.ILogger;

public class Logger {

    /**
     * Stays null until the container returns a non-null implementation; concurrent first calls may
     * each ask the container, which then hands back its cached object.
     */
    private static volatile ILogger impl;

    public static void v(String tag, String msg) {
        impl().v(tag, msg);
    }

    /**
     * Formatting of format with args is left entirely to the implementation.
     */
    public static void v(String tag, String format, Object... args) {
        impl().v(tag, format, args);
    }

    public static void v(String tag, Throwable t) {
        impl().v(tag, t);
    }

    public static void v(String tag, String msg, Throwable t) {
        impl().v(tag, msg, t);
    }

    public static void d(String tag, String msg) {
        impl().d(tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
        impl().d(tag, format, args);
    }

    public static void d(String tag, Throwable t) {
        impl().d(tag, t);
    }

    public static void d(String tag, String msg, Throwable t) {
        impl().d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        impl().i(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        impl().i(tag, format, args);
    }

    public static void i(String tag, Throwable t) {
        impl().i(tag, t);
    }

    public static void i(String tag, String msg, Throwable t) {
        impl().i(tag, msg, t);
    }

    public static void w(String tag, String msg) {
        impl().w(tag, msg);
    }

    public static void w(String tag, String format, Object... args) {
        impl().w(tag, format, args);
    }

    public static void w(String tag, Throwable t) {
        impl().w(tag, t);
    }

    public static void w(String tag, String msg, Throwable t) {
        impl().w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        impl().e(tag, msg);
    }

    public static void e(String tag, String format, Object... args) {
        impl().e(tag, format, args);
    }

    public static void e(String tag, Throwable t) {
        impl().e(tag, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        impl().e(tag, msg, t);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private Logger() {

    }

    /**
     * Returns null when the container cannot load an ILogger; that null is not stored, so the next
     * call looks the implementation up again.
     */
    private static ILogger impl() {
        if (impl == null) {
            impl = AdapterImplContainer.getInstance(ILogger.class);
        }
        return impl;
    }
}
