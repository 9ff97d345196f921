/*
 * Builder collecting the app-upgrade component and the patch handlers that UpgradeManager reads
 * once in initWithConfig; each setter returns this for chaining.
 */
package com.valdanor.pinduoduo.volantis;

import com.valdanor.app_upgrade.AppUpgrade;
import com.valdanor.app_upgrade.DialogStyle;
import com.valdanor.app_upgrade.InstallHandler;
import com.valdanor.app_upgrade.UpgradeListener;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.patch.PatchListener;
import com.valdanor.pinduoduo.patch.CommonPatchHandler;
import com.valdanor.pinduoduo.upgrade.callback.UpgradeCallback;

import java.util.HashMap;
import java.util.Map;

public final class VolantisConfig {
    private AppUpgrade upgradeManager;
    private UpgradeCallback upgradeListener;
    /**
     * Keyed by patch type code, which UpgradeManager looks up with the Tinker and EFix codes.
     */
    private Map<Integer, CommonPatchHandler> patchTasks = new HashMap<>();

    public VolantisConfig setUpgradeManager(AppUpgrade upgradeManager, UpgradeListener upgradeListener, DialogStyle dialogStyle, InstallHandler installHandler) {
        this.upgradeManager = upgradeManager;
        // With a null manager, the listener, dialog style and install handler are dropped rather
        // than stored.
        if (null != upgradeManager) {
            upgradeManager.setListener(upgradeListener);
            upgradeManager.setDialogStyle(dialogStyle);
            upgradeManager.setInstallHandler(installHandler);
        }
        return this;
    }

    public AppUpgrade getUpgradeManager() {
        return upgradeManager;
    }

    public VolantisConfig addPatchTask(Integer taskType, CommonPatchHandler handler, PatchListener patchListener, UpgradeCallback upgradeCallback) {
        // A null handler makes the whole call a no-op, including the callback; otherwise the last
        // non-null upgradeCallback across all calls becomes the config's upgrade listener.
        if (null != handler) {
            SafeCollections.put(patchTasks, taskType, handler);
            handler.setListener(patchListener);
            handler.setInstallListener(upgradeCallback);
            if (null != upgradeCallback) {
                this.upgradeListener = upgradeCallback;
            }
        }
        return this;
    }

    public UpgradeCallback getUpgradeListener() {
        return upgradeListener;
    }

    public Map<Integer, CommonPatchHandler> getPatchTasks() {
        // Returns the live map, so changes made by a caller affect this config.
        return patchTasks;
    }
}
