/*
 * Makes the status bar an app-drawn solid color with content laid out behind it, on API 21 and
 * above only; the returned boolean tells whether anything was applied.
 */
package com.melvetor.android.common.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Description: 兼容性设置 状态栏 颜色
 */
public class BarUtils {

    /**
     * Defaults to transparent, which lets content laid out under the bar show through.
     */
    public static boolean setStatusBarColor(Window window) {
        return setStatusBarColor(window, Color.TRANSPARENT);
    }

    /**
     * 将状态栏改为color色
     * @param window
     * @param color
     */
    public static boolean setStatusBarColor(Window window, int color) {
        // Below API 21, or with a null window, nothing changes and false is returned.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (window != null)) {


            /**
             * 清除半透明状态栏与导航栏 flag
             */
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            int visibility = window.getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(visibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


            // The window paints the status bar color only while this flag is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            return true;
        }
        return false;
    }

    public static class StatusBarView extends View {

        public StatusBarView(Context context) {
            super(context);
        }
    }

}
