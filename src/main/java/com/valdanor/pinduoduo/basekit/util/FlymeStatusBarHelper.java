package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark status bar icons on Flyme, through its window layout flag.
 */
public class FlymeStatusBarHelper {

    public static boolean isSupported() {
        return RomOsUtil.isFlyme();
    }

    /** Returns whether the flag could be set. */
    public static boolean setStatusBarLightMode(Activity activity, boolean lightMode) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            meizuFlags.setInt(lp, lightMode ? value | bit : value & ~bit);
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
