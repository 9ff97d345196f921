/*
 * Logging back end that PddLogger instantiates from ImplRegistry and forwards every call to.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface LoggerImpl {
    void logInfo(String tag, String msg);

    void logError(String tag, String msg, Throwable throwable);

    void logFormat(String tag, String format, Object... data);

    void logWarn(String tag, String msg);
}
