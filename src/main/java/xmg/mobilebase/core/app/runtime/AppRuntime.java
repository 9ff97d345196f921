package xmg.mobilebase.core.app.runtime;

import xmg.mobilebase.core.app.info.AppInfoProvider;

/**
 * The in-house app runtime: one entry point to the
 * running app's info, backed by Foundation.
 */
public final class AppRuntime {
    private static final RuntimeInfo INFO = new RuntimeInfo();

    private AppRuntime() {
    }

    public static RuntimeInfo getInfo() {
        return INFO;
    }

    public static AppInfoProvider getAppInfoProvider() {
        return INFO;
    }
}
