package com.valdanor.pinduoduo.volantis.kenithelper.util;

import android.os.SystemClock;

import com.valdanor.pinduoduo.volantis.report.PatchAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Times and errors of the patch steps, read when a step's event is reported.
 */
public class PatchLoadEventHelper {
    private static final Map<PatchAction, String> errors = new HashMap<>();
    private static long downloadBeginTime;
    private static long installBeginTime;

    public static synchronized void reportDownloadBegin() {
        downloadBeginTime = SystemClock.elapsedRealtime();
        errors.remove(PatchAction.DownloadFail);
    }

    public static synchronized void reportDownloadError(String error) {
        errors.put(PatchAction.DownloadFail, error);
    }

    public static synchronized void reportInstallBegin() {
        installBeginTime = SystemClock.elapsedRealtime();
    }

    /**
     * Event name of a step; empty for steps that aren't reported.
     */
    public static String getEvent(PatchAction action) {
        if (action == null) {
            return "";
        }
        switch (action) {
            case DownloadBegin:
                return "download_begin";
            case DownloadOk:
                return "download_ok";
            case DownloadFail:
                return "download_fail";
            case InstallBegin:
                return "install_begin";
            case InstallOk:
                return "install_ok";
            case InstallFail:
                return "install_fail";
            case LoadOk:
                return "load_ok";
            case LoadFail:
                return "load_fail";
            default:
                return "";
        }
    }

    public static synchronized String getErrorType(PatchAction action) {
        return errors.get(action);
    }

    /**
     * Time from the step's begin to this result, or 0 when it has no begin.
     */
    public static synchronized long getCostTime(PatchAction action) {
        long begin;
        if (action == PatchAction.DownloadOk || action == PatchAction.DownloadFail) {
            begin = downloadBeginTime;
        } else if (action == PatchAction.InstallOk || action == PatchAction.InstallFail) {
            begin = installBeginTime;
        } else {
            return 0;
        }
        return begin > 0 ? SystemClock.elapsedRealtime() - begin : 0;
    }

    public static synchronized void clearEvent(PatchAction action) {
        errors.remove(action);
        if (action == PatchAction.DownloadOk || action == PatchAction.DownloadFail) {
            downloadBeginTime = 0;
        } else if (action == PatchAction.InstallOk || action == PatchAction.InstallFail) {
            installBeginTime = 0;
        }
    }
}
