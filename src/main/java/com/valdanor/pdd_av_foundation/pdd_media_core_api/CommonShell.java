/*
 * Gives access to an Android Context and to permission checks through one shared instance backed
 * by the CommonShellImpl class registered in ImplRegistry. Each method lazily creates the
 * implementation, then delegates to it. When none exists, it reports and logs the missing
 * implementation before returning a fallback value.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public class CommonShell {

    private static volatile CommonShell instance = null;

    private CommonShellImpl impl = null;

    private CommonShell() {}

    public static CommonShell getInstance() {
        if (instance == null) {
            synchronized (CommonShell.class) {
                if (instance == null) {
                    instance = new CommonShell();
                }
            }
        }
        return instance;
    }


    private CommonShellImpl createImpl() {
        if (ImplRegistry.commonShellImpl != null) {
            try {
                return (CommonShellImpl) ImplRegistry.commonShellImpl.newInstance();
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
     * Called on each fallback path, so every call made without an implementation produces one
     * error report and one info log.
     */
    private void reportNoImpl() {
        ErrorReporter2.reportError(ErrorReporter2.NO_IMPL);
        PddLogger.getInstance().logInfo("AVCommonShell", "no impl");
    }

    public Context getContext() {
        ensureImpl();
        if (impl != null) {
            return impl.getContext();
        } else {
            reportNoImpl();
            return null;
        }
    }

    public boolean checkPermissions(Context context, String... permissions) {
        ensureImpl();
        if (impl != null) {
            return impl.checkPermissions(context, permissions);
        } else {
            reportNoImpl();
            // Without an implementation, permissions are treated as granted, matching the
            // interface's default.
            return true;
        }
    }
}
