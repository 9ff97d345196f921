package com.valdanor.pinduoduo.upgrade.callback;

import com.valdanor.pinduoduo.patch.PatchType;
import com.valdanor.pinduoduo.upgrade.UpgradeError;
import com.valdanor.pinduoduo.volantis.report.PatchAction;

/**
 * Receives the events of a patch upgrade. Every event except onUpgradeFinished is tagged with its
 * PatchType.
 */
public interface UpgradeCallback {
    void onUpgradeFound(PatchType type);

    void onUpgradeFailed(PatchType type, UpgradeError error);

    void onDownloadProgress(PatchAction action, PatchType type, long progress);

    /**
     * Upgrade finished, regardless the patch was installed successful or not.
     *
     * @param isSuccessful true if successful, else false
     */
    void onUpgradeFinished(boolean isSuccessful);
}
