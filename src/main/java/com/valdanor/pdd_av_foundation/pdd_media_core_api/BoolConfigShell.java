/*
 * Exposes boolean flags through one shared instance that forwards to the BoolConfigImpl class
 * registered in ImplRegistry. getFlag creates that implementation on first use, and when none can
 * be made it reports the missing implementation and returns the caller's default.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class BoolConfigShell {
    /**
     * Null until creation succeeds; each getFlag call retries creation while it stays null.
     */
    private BoolConfigImpl impl = null;

    private BoolConfigShell() {

    }

    private static volatile BoolConfigShell instance = null;

    public static BoolConfigShell getInstance() {
        if (instance == null) {
            synchronized (BoolConfigShell.class) {
                if (instance == null) {
                    instance = new BoolConfigShell();
                }
            }
        }
        return instance;
    }

    private BoolConfigImpl createImpl() {
        if (ImplRegistry.boolConfigImpl != null) {
            try {
                return (BoolConfigImpl) ImplRegistry.boolConfigImpl.newInstance();
            } catch (Exception e) {
                PddLogger.getInstance().logError("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    public boolean getFlag(String key, boolean defaultValue) {
        if (impl == null) {
            impl = createImpl();
        }

        if (impl != null) {
            return impl.getFlag(key, defaultValue);
        } else {
            // Reported on every call that finds no implementation, not just the first.
            ErrorReporter2.reportError(ErrorReporter2.NO_IMPL);
            return defaultValue;
        }
    }

}
