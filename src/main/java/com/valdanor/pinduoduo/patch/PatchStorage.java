package com.valdanor.pinduoduo.patch;

import com.valdanor.pinduoduo.volantis.report.PatchAction;

/**
 * The patch a handler holds: its version and the last step it reached.
 */
public class PatchStorage {
    public final long patchVersion;
    public final PatchAction action;

    public PatchStorage(long patchVersion, PatchAction action) {
        this.patchVersion = patchVersion;
        this.action = action;
    }

    @Override
    public String toString() {
        return "PatchStorage{patchVersion=" + patchVersion + ", action=" + action + '}';
    }
}
