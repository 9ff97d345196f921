package com.valdanor.pinduoduo.volantis.report;

/**
 * Steps of a patch's life; code is what the batch report and the report record carry.
 */
public enum PatchAction {
    DownloadBegin(1),
    DownloadOk(2),
    DownloadFail(3),
    InstallBegin(4),
    InstallOk(5),
    InstallFail(6),
    LoadStart(7),
    LoadOk(8),
    LoadFail(9),
    PatchClear(10);

    public final int code;

    PatchAction(int code) {
        this.code = code;
    }
}
