package com.valdanor.foundation.uikit.utils;

import android.app.Activity;

/**
 * Screen helpers of the home page.
 */
public class UiUtils {

    /**
     * The status bar style of ordinary pages (see StatusBarUtils.apply).
     */
    public static void applyStatusBar(Activity activity) {
        StatusBarUtils.apply(activity);
    }
}
