/*
 * Adapts the media core's LoggerImpl to Logger2: info goes to debug, while warnings, errors and
 * formatted messages all go to error, with the throwable or format arguments passed along.
 */
package com.valdanor.startup.initTask;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LoggerImpl;

public class MediaLogInitTask implements LoggerImpl {
    @Override
    public void logInfo(String tag, String msg) {
        Logger2.debug(tag, msg);
    }

    @Override
    public void logWarn(String tag, String msg) {
        Logger2.error(tag, msg);
    }

    @Override
    public void logError(String tag, String msg, Throwable throwable) {
        Logger2.error(tag, msg, throwable);
    }

    @Override
    public void logFormat(String tag, String msg, Object... objs) {
        Logger2.error(tag, msg, objs);
    }
}
