/*
 * Declares three ways a component is updated on disk: applying a downloaded diff directly,
 * applying it into a versioned directory promoted through the upgrading pool, or decompressing an
 * asset-packaged component. The first two report through PatchCallback, whose onPatchStart hands
 * over the DiffPatcher in use; the third reports through a BackupCallback.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

import com.valdanor.pinduoduo.arch.vita.backup.BackupCallback;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.vita.patch.inner.DiffPatcher;

public interface ComponentPatcher {
    interface PatchCallback {
        void onPatchStart(DiffPatcher diffPatcher);

        void onPatched();

        void onSuccess();

        void onFailure(Exception exception);
    }

    boolean patchComponent(String diffDir, RemoteComponentInfo remoteComponentInfo, PatchCallback patchCallback);

    boolean upgradeToUpgradingPool(String diffDir, boolean fromCurrentDir, RemoteComponentInfo remoteComponentInfo, PatchCallback patchCallback);

    boolean decompressAssetComp(LocalComponentInfo localComponentInfo, BackupCallback backupCallback);
}
