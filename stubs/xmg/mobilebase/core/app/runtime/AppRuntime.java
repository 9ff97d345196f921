// Stand-in for the maker's app-runtime library, which no registry serves.
package xmg.mobilebase.core.app.runtime;

import xmg.mobilebase.core.app.info.AppInfoProvider;

/**
 * One entry point to the running app's info, backed by Foundation.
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
