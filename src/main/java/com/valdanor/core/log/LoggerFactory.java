package com.valdanor.core.log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.logger.ILogger;
import com.valdanor.core.log.provider.ILoggerProvider;

/**
 * Holds the registered logger provider. Until one is registered, getLogger returns null and the
 * core loggers write through PLog.
 */
public class LoggerFactory {

    private static volatile ILoggerProvider provider;

    public static void register(Class<? extends ILoggerProvider> providerClass) {
        try {
            provider = providerClass.newInstance();
        } catch (Exception e) {
            PLog.e("LoggerFactory", "register " + providerClass, e);
        }
    }

    public static ILogger getLogger() {
        ILoggerProvider p = provider;
        return p == null ? null : p.getLogger();
    }
}
