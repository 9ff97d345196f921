/*
 * Logs each upgrade event and then passes it to a weakly held listener on the UI thread. For event
 * 1 it also records the build number from info in the "AppNewVersion" store, or clears it when
 * info is null. Callers share one instance, which a lazily initialized holder class creates.
 */
package com.valdanor.foundation.basekit.utils;

import com.valdanor.app_upgrade.UpgradeListener;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.storage.PreferenceHelper;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;

public class AppUpgradeEventHandler {
    /**
     * Held weakly so this process-wide singleton does not keep the listener alive; once the
     * listener is collected, events are dropped.
     */
    private WeakReference<UpgradeListener> listener;

    public static String lastVersion = "";
    public static boolean isSilent = false;
    public static boolean isManual = false;

    public static int eventCodeA;
    public static int eventCodeB;
    /**
     * The alert_use of a home upgrade alert that UpgradeInitTask shows as a forced upgrade: the
     * code the app reports for forced prompts.
     */
    public static int manualAlertUse;

    static {
        // manualAlertUse copies eventCodeA here, so both read 13 until either one is reassigned.
        eventCodeA = 13;
        eventCodeB = 14;
        manualAlertUse = eventCodeA;
    }

    public static AppUpgradeEventHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * ensures only one is created even under concurrent first calls.
     */
    private static class InstanceHolder {
        private static final AppUpgradeEventHandler INSTANCE = new AppUpgradeEventHandler();
    }

    public void dispatchUpgradeEvent(int event, AppUpgradeInfo info) {
        // Logging and the preference write run at once on the caller's thread, before the listener
        // callback that is posted to the UI thread.
        logUpgradeEvent(event, info);

        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "appUpgradeEvent", () -> {
            notifyListener(event, info);
        });
    }

    private void notifyListener(int event, AppUpgradeInfo info) {
        // Drops the event when no listener is set or it has been collected; the third argument
        // passed is always null.
        if (listener != null && listener.get() != null) {
            listener.get().onAppUpgradeEvent(event, info, null);
        }
    }

    private void logUpgradeEvent(int event, AppUpgradeInfo info) {
        if (info != null) {
            Logger2.i("UpgradeEventHandler", "onAppUpgradeEvent event:%d, version:%s, showType:%s, silence:%s, isManual:%s",
                    event, info.version, info.showType, info.silence, info.isManualUpgrade());

            // For event 1 with info, buildNo is stored, e.g. buildNo 1234 is saved under
            // app_new_version_code.
            if (event == 1) {
                PreferenceHelper.getInstance().getStore("AppNewVersion", false).putInt("app_new_version_code", info.buildNo);
            }
        } else {
            // A null info for event 1 removes the stored build number rather than keeping the
            // previous one.
            if (event == 1) {
                PreferenceHelper.getInstance().getStore("AppNewVersion", false).remove("app_new_version_code");
            }
            Logger2.i("UpgradeEventHandler", "onAppUpgradeEvent event:%d, info is null", event);
        }
    }
}
