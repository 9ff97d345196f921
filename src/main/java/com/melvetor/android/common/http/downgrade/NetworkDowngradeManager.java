/*
 * Process-wide singleton, created lazily by the holder class on the first getInstance call, whose
 * isDowngraded check answers false on every call.
 */
package com.melvetor.android.common.http.downgrade;

public class NetworkDowngradeManager {
    public static final NetworkDowngradeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private NetworkDowngradeManager() {

    }

    public synchronized boolean isDowngraded() {
        return false;
    }

    private static class SingletonHolder {
        private static final NetworkDowngradeManager INSTANCE = new NetworkDowngradeManager();
    }
}
