package com.valdanor.foundation.uikit.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melvetor.android.common.util.BarUtils;

/**
 * Status bar styles of the app's screens.
 */
public class StatusBarUtils {

    /**
     * Full-screen content (splash ad): a transparent status bar drawn over the content.
     */
    public static void applyImmersive(Activity activity) {
        if (activity != null) {
            BarUtils.setStatusBarColor(activity.getWindow());
        }
    }

    /**
     * Ordinary pages: a white status bar with dark icons, above the content.
     */
    public static void apply(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
