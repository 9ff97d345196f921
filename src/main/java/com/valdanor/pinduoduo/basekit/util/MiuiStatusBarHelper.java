package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status bar icons on MIUI, through its window extra flag.
 */
public class MiuiStatusBarHelper {

    public static boolean isSupported() {
        return RomOsUtil.isMiui();
    }

    /** Returns whether the flag could be set. */
    public static boolean setStatusBarLightMode(Activity activity, boolean lightMode) {
        Window window = activity.getWindow();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(window, lightMode ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
