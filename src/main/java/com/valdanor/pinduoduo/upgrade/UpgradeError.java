package com.valdanor.pinduoduo.upgrade;

import com.valdanor.pinduoduo.patch.PatchStorage;

/**
 * What a patch handler reports to its UpgradeCallback: the patch it holds (null when none).
 */
public interface UpgradeError {
    PatchStorage getPatchStorage();
}
