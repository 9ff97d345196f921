package com.valdanor.pinduoduo.apm.common.interfaces;

import com.valdanor.pinduoduo.apm.common.callback.IApmLogger;

/**
 * Every level and overload must be implemented; only the formatted variants of IApmLogger have
 * defaults, which forward to the Object... overloads.
 */
public interface ApmLogger extends IApmLogger {
    void info(String tag, String msg);

    void info(String tag, String msg, Throwable tr);

    void info(String tag, String msg, Object... o);

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable tr);

    void debug(String tag, String msg, Object... o);

    void warn(String tag, String msg);

    void warn(String tag, String s, Throwable tr);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable tr);

    @Override
    default void infoFormatted(String tag, String format, Object... args) {
        info(tag, format, args);
    }

    @Override
    default void debugFormatted(String tag, String format, Object... args) {
        debug(tag, format, args);
    }
}
