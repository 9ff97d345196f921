/*
 * Counts taps toward opening the test info page. Taps count only when logging, debug mode or the
 * deliver white list applies and the backdoor flag, which defaults to true, is on.
 */
package com.valdanor.foundation.uikit.utils;

import android.content.Context;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.router.Router;

public class TestEntryTrigger {

    /**
     * Static and kept between calls, shared by every caller, and not reset while the gate is
     * closed.
     */
    private static int clickCount = 0;

    public static void openTestPageOnTaps(Context context) {
        if ((AppBuildInfo.isLoggingEnabled() ||
                AppBuildInfo.isDebugMode() ||
                AbTestManager.getAbTest().isFlowControl("deliver_white_list", false)) &&
                AbTestManager.getBoolean("ab_backdoor_can_open_14501", true)) {
            ++clickCount;
            // The twelfth counted tap opens app_test_info_activity and restarts the count from
            // zero.
            if (clickCount == 12) {
                clickCount = 0;
                Router.build("app_test_info_activity").go(context);
            }
            if (clickCount >= 12) {
                clickCount = 0;
            }
        }
    }
}
