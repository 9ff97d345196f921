package com.valdanor.pinduoduo.event.log;

public interface EventLogDelegate {

    void info(String tag, String msg);

    void info(String tag, String msg, Object... obj);

    void error(String tag, String msg);

    void error(String tag, String msg, Object... obj);

    void error(String tag, Throwable e);
}
