package com.valdanor.core.log;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.logger.ILogger;

/**
 * Static log facade of the core modules. Every name writes through print: to the logger that
 * LoggerFactory holds, or to PLog while none is registered. Logger, XLogger, PLog and the Logger2
 * classes of core.c and core.logging are the same facade under other names.
 */
public class Logger2 {

    public static void v(String tag, String format, Object... args) { print(Log.VERBOSE, tag, format, args, null); }
    public static void v(String tag, String msg, Throwable tr) { print(Log.VERBOSE, tag, msg, null, tr); }
    public static void verbose(String tag, String format, Object... args) { print(Log.VERBOSE, tag, format, args, null); }
    public static void verbose(String tag, String msg, Throwable tr) { print(Log.VERBOSE, tag, msg, null, tr); }

    public static void d(String tag, String format, Object... args) { print(Log.DEBUG, tag, format, args, null); }
    public static void d(String tag, String msg, Throwable tr) { print(Log.DEBUG, tag, msg, null, tr); }
    public static void debug(String tag, String format, Object... args) { print(Log.DEBUG, tag, format, args, null); }
    public static void debug(String tag, String msg, Throwable tr) { print(Log.DEBUG, tag, msg, null, tr); }

    public static void i(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void i(String tag, String msg, Throwable tr) { print(Log.INFO, tag, msg, null, tr); }
    public static void i(String tag, Throwable tr) { print(Log.INFO, tag, null, null, tr); }
    public static void info(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void info(String tag, String msg, Throwable tr) { print(Log.INFO, tag, msg, null, tr); }
    public static void info(String tag, Throwable tr) { print(Log.INFO, tag, null, null, tr); }
    public static void c(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void c(String tag, Throwable tr) { print(Log.INFO, tag, null, null, tr); }
    public static void log(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void logI(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void logInfo(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void logMessage(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void logFormat(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void infoFormat(String tag, String format, Object... args) { print(Log.INFO, tag, format, args, null); }
    public static void infoException(String tag, Throwable tr) { print(Log.INFO, tag, null, null, tr); }
    public static void infoThrowable(String tag, Throwable tr) { print(Log.INFO, tag, null, null, tr); }
    public static void infoWithThrowable(String tag, String msg, Throwable tr) { print(Log.INFO, tag, msg, null, tr); }

    public static void w(String tag, String format, Object... args) { print(Log.WARN, tag, format, args, null); }
    public static void w(String tag, String msg, Throwable tr) { print(Log.WARN, tag, msg, null, tr); }
    public static void w(String tag, Throwable tr) { print(Log.WARN, tag, null, null, tr); }
    public static void warn(String tag, String format, Object... args) { print(Log.WARN, tag, format, args, null); }
    public static void warn(String tag, String msg, Throwable tr) { print(Log.WARN, tag, msg, null, tr); }
    public static void warn(String tag, Throwable tr) { print(Log.WARN, tag, null, null, tr); }
    public static void warning(String tag, String format, Object... args) { print(Log.WARN, tag, format, args, null); }
    public static void logW(String tag, String format, Object... args) { print(Log.WARN, tag, format, args, null); }
    public static void logWarning(String tag, Throwable tr) { print(Log.WARN, tag, null, null, tr); }
    public static void warnException(String tag, Throwable tr) { print(Log.WARN, tag, null, null, tr); }

    public static void e(String tag, String format, Object... args) { print(Log.ERROR, tag, format, args, null); }
    public static void e(String tag, String msg, Throwable tr) { print(Log.ERROR, tag, msg, null, tr); }
    public static void e(String tag, Throwable tr) { print(Log.ERROR, tag, null, null, tr); }
    public static void error(String tag, String format, Object... args) { print(Log.ERROR, tag, format, args, null); }
    public static void error(String tag, String msg, Throwable tr) { print(Log.ERROR, tag, msg, null, tr); }
    public static void error(String tag, Throwable tr) { print(Log.ERROR, tag, null, null, tr); }
    public static void logE(String tag, String format, Object... args) { print(Log.ERROR, tag, format, args, null); }
    public static void logE(String tag, String msg, Throwable tr) { print(Log.ERROR, tag, msg, null, tr); }
    public static void logError(String tag, String format, Object... args) { print(Log.ERROR, tag, format, args, null); }
    public static void logError(String tag, Throwable tr) { print(Log.ERROR, tag, null, null, tr); }
    public static void logException(String tag, Throwable tr) { print(Log.ERROR, tag, null, null, tr); }
    public static void logThrowable(String tag, Throwable tr) { print(Log.ERROR, tag, null, null, tr); }
    public static void printErrorStackTrace(String tag, Throwable tr) { print(Log.ERROR, tag, null, null, tr); }
    public static void reportException(String tag, Throwable tr) { print(Log.ERROR, tag, null, null, tr); }
    public static void errorWithCause(String tag, String msg, Throwable tr) { print(Log.ERROR, tag, msg, null, tr); }
    public static void errorFormat(String tag, String format, Object... args) { print(Log.ERROR, tag, format, args, null); }

    /**
     * Arguments are applied to the format only when given; a throwable goes with its message.
     */
    public static void print(int level, String tag, String format, Object[] args, Throwable tr) {
        ILogger logger = LoggerFactory.getLogger();
        if (logger == null) {
            PLog.println(level, tag, format, args, tr);
            return;
        }
        String msg = format == null ? "" : format;
        Object[] a = args == null ? new Object[0] : args;
        switch (level) {
            case Log.VERBOSE: if (tr == null) logger.v(tag, msg, a); else logger.v(tag, msg, tr); break;
            case Log.DEBUG: if (tr == null) logger.d(tag, msg, a); else logger.d(tag, msg, tr); break;
            case Log.INFO: if (tr == null) logger.i(tag, msg, a); else logger.i(tag, msg, tr); break;
            case Log.WARN: if (tr == null) logger.w(tag, msg, a); else logger.w(tag, msg, tr); break;
            default: if (tr == null) logger.e(tag, msg, a); else logger.e(tag, msg, tr); break;
        }
    }
}
