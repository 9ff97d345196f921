/*
 * Adapter that forwards each ILogger call unchanged to the PLog method with the same level and
 * arguments. It also acts as its own ILoggerProvider. XlogInitTask registers the class with
 * LoggerFactory after xlog has loaded, so these methods are reached only after a successful init.
 */
package com.valdanor.startup.xlog;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.logger.ILogger;
import com.valdanor.core.log.provider.ILoggerProvider;

/**
 * The class has no fields, so one instance can serve every caller, and getLogger hands back that
 * same instance.
 */
public class XlogLogger implements ILogger, ILoggerProvider {

    @Override // com.valdanor.core.log.logger.ILogger
    public void v(String tag, String msg) {
        PLog.v(tag, msg);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void v(String tag, String format, Object... args) {
        // The format and args are passed through untouched, and PLog does the formatting.
        PLog.v(tag, format, args);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void v(String tag, String msg, Throwable throwable) {
        // Verbose and debug have no tag-plus-throwable overload, while info, warn and error do.
        PLog.v(tag, msg, throwable);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void d(String tag, String msg) {
        PLog.d(tag, msg);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void d(String tag, String format, Object... args) {
        PLog.d(tag, format, args);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void d(String tag, String msg, Throwable throwable) {
        PLog.d(tag, msg, throwable);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void i(String tag, String msg) {
        PLog.i(tag, msg);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void i(String tag, String format, Object... args) {
        PLog.i(tag, format, args);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void i(String tag, Throwable throwable) {
        // Logs only the throwable, with no message text.
        PLog.i(tag, throwable);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void i(String tag, String msg, Throwable throwable) {
        PLog.i(tag, msg, throwable);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void w(String tag, String msg) {
        PLog.w(tag, msg);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void w(String tag, String format, Object... args) {
        // Same pass-through as the verbose and debug format overloads, at warn level.
        PLog.w(tag, format, args);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void w(String tag, Throwable throwable) {
        PLog.w(tag, throwable);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void w(String tag, String msg, Throwable throwable) {
        PLog.w(tag, msg, throwable);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void e(String tag, String msg) {
        PLog.e(tag, msg);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void e(String tag, String format, Object... args) {
        // Error-level formatting is also done by PLog, not here.
        PLog.e(tag, format, args);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void e(String tag, Throwable throwable) {
        PLog.e(tag, throwable);
    }

    @Override // com.valdanor.core.log.logger.ILogger
    public void e(String tag, String msg, Throwable throwable) {
        PLog.e(tag, msg, throwable);
    }

    @Override // com.valdanor.core.log.provider.ILoggerProvider
    public ILogger getLogger() {
        // Returns itself rather than creating a new logger.
        return this;
    }
}
