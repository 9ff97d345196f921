package com.valdanor.pinduoduo.oaid.interfaces;

import android.util.Log;

/**
 * The OAID module's log; every level and form ends in println with a android.util.Log priority.
 */
public interface ILogger {
    void println(int priority, String tag, String msg, Throwable t);

    default void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg, null);
    }

    default void v(String tag, String format, Object... args) {
        println(Log.VERBOSE, tag, args == null || args.length == 0 ? format : String.format(format, args), null);
    }

    default void v(String tag, Throwable t) {
        println(Log.VERBOSE, tag, null, t);
    }

    default void v(String tag, String msg, Throwable t) {
        println(Log.VERBOSE, tag, msg, t);
    }

    default void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg, null);
    }

    default void d(String tag, String format, Object... args) {
        println(Log.DEBUG, tag, args == null || args.length == 0 ? format : String.format(format, args), null);
    }

    default void d(String tag, Throwable t) {
        println(Log.DEBUG, tag, null, t);
    }

    default void d(String tag, String msg, Throwable t) {
        println(Log.DEBUG, tag, msg, t);
    }

    default void i(String tag, String msg) {
        println(Log.INFO, tag, msg, null);
    }

    default void i(String tag, String format, Object... args) {
        println(Log.INFO, tag, args == null || args.length == 0 ? format : String.format(format, args), null);
    }

    default void i(String tag, Throwable t) {
        println(Log.INFO, tag, null, t);
    }

    default void i(String tag, String msg, Throwable t) {
        println(Log.INFO, tag, msg, t);
    }

    default void w(String tag, String msg) {
        println(Log.WARN, tag, msg, null);
    }

    default void w(String tag, String format, Object... args) {
        println(Log.WARN, tag, args == null || args.length == 0 ? format : String.format(format, args), null);
    }

    default void w(String tag, Throwable t) {
        println(Log.WARN, tag, null, t);
    }

    default void w(String tag, String msg, Throwable t) {
        println(Log.WARN, tag, msg, t);
    }

    default void e(String tag, String msg) {
        println(Log.ERROR, tag, msg, null);
    }

    default void e(String tag, String format, Object... args) {
        println(Log.ERROR, tag, args == null || args.length == 0 ? format : String.format(format, args), null);
    }

    default void e(String tag, Throwable t) {
        println(Log.ERROR, tag, null, t);
    }

    default void e(String tag, String msg, Throwable t) {
        println(Log.ERROR, tag, msg, t);
    }
}
