/*
 * Tag-prefixed logging switch: each message goes to Logger2.info under "TronLog_" plus the tag,
 * unless logDisabled is set.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

public class TronLog {
    /**
     * Read once from the experiment config when the class initializes, defaulting to "false"; it
     * is non-final, so it can be changed at runtime.
     */
    public static boolean logDisabled = SafeFormatUtils.safeParseBoolean(ExpConfigShell.getInstance().getConfig("ab_mediacore_remove_log_7230", "false"));

    static public void log(String tag, String contents) {
        if (!logDisabled) {
            Logger2.info("TronLog_" + tag, contents);
        }

    }
}
