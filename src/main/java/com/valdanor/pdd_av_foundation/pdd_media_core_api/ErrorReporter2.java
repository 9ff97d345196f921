/*
 * Forwards error strings to TrackerToolShell as event 30518.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.text.TextUtils;

/**
 * 上报入口的一些错误，注意这里存在循环上报的风险
 */
public class ErrorReporter2 {
    public static final String NO_IMPL = "error_interface_no_impl";

    public static void reportError(String errorMsg) {
        if (TextUtils.equals(errorMsg, "error_interface_no_track_impl")) {//为了防死循环
            return;
        }
         // Without a tracker implementation, this call re-enters here with the tracker's own error
         // string, which the check above drops.
         TrackerToolShell.getInstance().reportEvent(30518, errorMsg);
    }
}
