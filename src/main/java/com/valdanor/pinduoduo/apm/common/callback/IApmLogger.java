package com.valdanor.pinduoduo.apm.common.callback;

/**
 * The logger behind the static ApmLogger facade. The formatted variants take a format string and
 * its arguments.
 */
public interface IApmLogger {
    void info(String tag, String msg);

    void info(String tag, String msg, Throwable tr);

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable tr);

    void warn(String tag, String msg);

    void warn(String tag, String msg, Throwable tr);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable tr);

    void infoFormatted(String tag, String format, Object... args);

    void debugFormatted(String tag, String format, Object... args);
}
