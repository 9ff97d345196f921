/*
 * Routes log calls to the LoggerImpl class registered in ImplRegistry through one lazily created
 * shared instance. Every log method first ensures an implementation exists, then forwards the
 * call. When none exists, the message is dropped without any error report, unlike the other shells
 * here.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class PddLogger {
    private LoggerImpl impl = null;

    public static PddLogger getInstance() {
        if (instance == null) {
            synchronized (PddLogger.class) {
                if (instance == null) {
                    instance = new PddLogger();
                }
            }
        }
        return instance;
    }

    private static volatile PddLogger instance = null;


    private LoggerImpl createImpl() {
        if (ImplRegistry.loggerImpl != null) {
            try {
                return (LoggerImpl) ImplRegistry.loggerImpl.newInstance();
            } catch (Exception e) {
                // Printed to standard error rather than logged through this class, since no logger
                // implementation is available at this point.
                e.printStackTrace();
            }
        }
        return null;
    }

    private void ensureImpl() {
        if (impl == null) {
            impl = createImpl();
        }
    }

    /**
     * Does nothing, so log calls made without an implementation are lost.
     */
    private void onNoImpl() {

    }

    public void logInfo(String tag, String message) {
        ensureImpl();
        if (impl != null) {
            impl.logInfo(tag, message);
        } else {
            onNoImpl();
        }
    }

    public void logWarn(String tag, String message) {
        ensureImpl();
        if (impl != null) {
            impl.logWarn(tag, message);
        } else {
            onNoImpl();
        }
    }

    public void logError(String tag, String message, Throwable e) {
        ensureImpl();
        if (impl != null) {
            impl.logError(tag, message, e);
        } else {
            onNoImpl();
        }
    }

    public void logFormat(String tag, String format, Object... data) {
        ensureImpl();
        if (impl != null) {
            impl.logFormat(tag, format, data);
        } else {
            onNoImpl();
        }
    }
}
