package com.valdanor.pinduoduo.upgrade;

import android.app.Application;

import com.valdanor.startup.initTask.FoundationSetupInitTask;
import com.valdanor.startup.initTask.UpgradeInitTask;

public final class UpgradeSdk {
    private static Application sdkApp;

    /**
     * Starts the upgrade SDK once per test process the way the app's start does (Foundation, then
     * UpgradeInitTask on its IO thread), and waits for the patch check UpgradeInitTask ends with.
     * Returns the application the SDK's singletons keep (the first test's), where they save files
     * and start activities.
     */
    public static Application start(Application app, UpgradeTestServer server) {
        if (sdkApp == null) {
            sdkApp = app;
            new FoundationSetupInitTask().init(app);
            new UpgradeInitTask().init(app);
            UpgradeTestServer.waitFor(() -> server.find("/api/app/v2/patch/upgrade") != null);
        }
        return sdkApp;
    }
}
