/*
 * Implements the event library's log delegate by passing each call to PLog: info maps to PLog.i
 * and error to PLog.e, with the tag, message, format arguments or throwable passed unchanged.
 */
package com.valdanor.foundation.basekit.event;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.event.log.EventLogDelegate;

public class EventLogger implements EventLogDelegate {

    @Override
    public void info(String tag, String msg) {
        PLog.i(tag, msg);
    }

    @Override
    public void info(String tag, String msg, Object... obj) {
        PLog.i(tag, msg, obj);
    }

    @Override
    public void error(String tag, String msg) {
        PLog.e(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Object... obj) {
        PLog.e(tag, msg, obj);
    }

    @Override
    public void error(String tag, Throwable e) {
        PLog.e(tag, e);
    }
}
