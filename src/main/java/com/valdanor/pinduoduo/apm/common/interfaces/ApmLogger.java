package com.valdanor.pinduoduo.apm.common.interfaces;

/**
 * Has no defaults, so every level and overload must be implemented.
 */
public interface ApmLogger {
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
}
