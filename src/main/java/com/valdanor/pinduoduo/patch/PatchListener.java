package com.valdanor.pinduoduo.patch;

import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis.report.PatchAction;

/**
 * Callbacks of a CommonPatchHandler to the app.
 */
public interface PatchListener {
    void onPatchAction(PatchAction patchAction);

    /**
     * A patch file is downloaded and ready to apply.
     */
    void onPatchDownload(String path, long patchVersion);

    void onUpgradeInfo(PatchUpgradeInfo upgradeInfo);

    void onRollBackPatch();
}
