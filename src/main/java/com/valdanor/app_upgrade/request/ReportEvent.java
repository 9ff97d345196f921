package com.valdanor.app_upgrade.request;

/**
 * App-upgrade steps reported to the upgrade server; code is the reported value.
 */
public enum ReportEvent {
    AlertShow(1),
    AlertClick(2),
    AlertCancel(3),
    DownloadBegin(4),
    DownloadOk(5),
    DownloadFail(6),
    InstallBegin(7),
    InstallOk(8);

    public final int code;

    ReportEvent(int code) {
        this.code = code;
    }
}
