/*
 * Reads string experiment settings through one shared instance that delegates to the ExpConfigImpl
 * class registered in ImplRegistry. getConfig creates the implementation lazily. When none can be
 * made, it reports the missing implementation, logs a warning and returns the caller's default.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

/**
 * 代表一个实验平台
 */
public class ExpConfigShell {
    /**
     * Stays null until creation succeeds, so a missing or failing implementation is retried on
     * every getConfig call.
     */
    private ExpConfigImpl impl = null;

    private ExpConfigShell() {

    }

    private static volatile ExpConfigShell instance = null;

    public static ExpConfigShell getInstance() {
        if (instance == null) {
            synchronized (ExpConfigShell.class) {
                if (instance == null) {
                    instance = new ExpConfigShell();
                }
            }
        }
        return instance;
    }

    private ExpConfigImpl createImpl() {
        if (ImplRegistry.expConfigImpl != null) {
            try {
                return (ExpConfigImpl) ImplRegistry.expConfigImpl.newInstance();
            } catch (Exception e) {
                PddLogger.getInstance().logError("Pdd.Logger", "", e);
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
     * Each fallback call emits one error report through ErrorReporter2 and one warning log.
     */
    private void reportNoImpl() {
        ErrorReporter2.reportError(ErrorReporter2.NO_IMPL);
        PddLogger.getInstance().logWarn("ExpConfigShell", "no impl");
    }

    /**
     *
     * @param key 参数key
     * @param defaultValue 默认值
     * @return 参数value，没有实现时返回默认值
     */
    public String getConfig(String key, String defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getConfig(key, defaultValue);
        } else {
            reportNoImpl();
            return defaultValue;
        }
    }

}
