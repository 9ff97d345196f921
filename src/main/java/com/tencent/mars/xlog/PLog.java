package com.tencent.mars.xlog;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * The app's log facade. Lines are formatted here and written through android.util.Log; this class
 * has no binding to the native xlog appender, so that is also the path once the library loads.
 */
public class PLog {

    public static final int RET_LOAD_LIB_SUCCESS = 0;
    public static final int RET_LOAD_LIB_FAILED = -1;

    /** Lowest android.util.Log priority written; set from the xlog level (0 verbose .. 6 none). */
    private static volatile int minPriority = Log.VERBOSE;

    /**
     * Applies the log level and loads the native xlog library. Returns RET_LOAD_LIB_SUCCESS when it
     * loaded; otherwise lines keep going to android.util.Log only.
     */
    public static int initWithDefaultPublicKey(Context context, String processName, boolean unused, int level,
                                               int mode, String logDir, String namePrefix, boolean consoleLogOpen) {
        minPriority = level + Log.VERBOSE;
        try {
            System.loadLibrary("marsxlog");
            return RET_LOAD_LIB_SUCCESS;
        } catch (Throwable t) {
            w("PLog", "load marsxlog failed, process:%s, logDir:%s, %s", processName, logDir, t);
            return RET_LOAD_LIB_FAILED;
        }
    }

    public static void v(String tag, String format, Object... args) { println(Log.VERBOSE, tag, format, args, null); }
    public static void v(String tag, String msg, Throwable tr) { println(Log.VERBOSE, tag, msg, null, tr); }
    public static void d(String tag, String format, Object... args) { println(Log.DEBUG, tag, format, args, null); }
    public static void d(String tag, String msg, Throwable tr) { println(Log.DEBUG, tag, msg, null, tr); }
    public static void i(String tag, String format, Object... args) { println(Log.INFO, tag, format, args, null); }
    public static void i(String tag, String msg, Throwable tr) { println(Log.INFO, tag, msg, null, tr); }
    public static void i(String tag, Throwable tr) { println(Log.INFO, tag, null, null, tr); }
    public static void w(String tag, String format, Object... args) { println(Log.WARN, tag, format, args, null); }
    public static void w(String tag, String msg, Throwable tr) { println(Log.WARN, tag, msg, null, tr); }
    public static void w(String tag, Throwable tr) { println(Log.WARN, tag, null, null, tr); }
    public static void e(String tag, String format, Object... args) { println(Log.ERROR, tag, format, args, null); }
    public static void e(String tag, String msg, Throwable tr) { println(Log.ERROR, tag, msg, null, tr); }
    public static void e(String tag, Throwable tr) { println(Log.ERROR, tag, null, null, tr); }

    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        println(Log.ERROR, tag, format, args, tr);
    }

    /**
     * Writes one line: the format is applied only when arguments are given, so a lone message with
     * a '%' is written as it is. A throwable's stack trace follows the message.
     */
    public static void println(int priority, String tag, String format, Object[] args, Throwable tr) {
        if (priority < minPriority) {
            return;
        }
        String msg = format == null ? "" : format;
        if (args != null && args.length > 0) {
            try {
                msg = String.format(msg, args);
            } catch (RuntimeException e) {
                msg = msg + " " + Arrays.toString(args);
            }
        }
        if (tr != null) {
            msg = msg.isEmpty() ? Log.getStackTraceString(tr) : msg + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag == null ? "" : tag, msg);
    }
}
