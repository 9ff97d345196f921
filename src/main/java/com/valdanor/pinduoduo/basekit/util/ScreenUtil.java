/*
 * Screen measurements and screen power and lock state for Android. The size helpers read
 * DisplayMetrics from a given Context or the application, convert between dp, sp and pixels, and
 * subtract system bar heights. Two cached variants keep the first width and height they read;
 * behind an A/B flag, they fall back to the Activity window when the metrics report zero. Screen
 * state queries first use a status field fed by a broadcast receiver, whose registration the first
 * query schedules ten seconds ahead. Without that status they ask PowerManager and
 * KeyguardManager.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * <p>
 * Title: 屏幕尺寸工具类
 * </p>
 */
public class ScreenUtil {
    /**
     * Codes stored in screenStatus and returned by getScreenState. SCREEN_ON means the screen is
     * on with no user-present event since; SCREEN_USER_PRESENT means it is on and unlocked.
     */
    public static final int SCREEN_ON = 0;
    public static final int SCREEN_OFF = 1;
    public static final int SCREEN_USER_PRESENT = 2;
    private static final String TAG = "ScreenUtil";

    private static DisplayMetrics getDisplayMetrics() {
        return PddActivityThread.getApplication().getResources().getDisplayMetrics();
    }

    /**
     * A null context is logged and replaced by the application's metrics rather than failing.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        if (context == null) {
            Logger2.error(TAG, "getDisplayMetrics context is null");
            return PddActivityThread.getApplication().getResources().getDisplayMetrics();
        } else {
            return context.getResources().getDisplayMetrics();
        }
    }

    /**
     * Looks up the framework dimension by name at runtime; if no such id exists, the height is 0.
     * A null context is replaced by the application.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        if (context == null) {
            context = PddActivityThread.getApplication();
        }
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        //根据资源ID获取响应的尺寸值
        if (id > 0) {
            statusBarHeight = resources.getDimensionPixelSize(id);
        }
        return statusBarHeight;
    }

    /**
     * Same lookup as getStatusBarHeight, for the navigation bar dimension. It returns what the
     * resource defines, not whether a bar is currently shown.
     */
    public static int getNavBarHeight(Context context) {
        int statusBarHeight = 0;
        if (context == null) {
            context = PddActivityThread.getApplication();
        }
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //根据资源ID获取响应的尺寸值
        if (id > 0) {
            statusBarHeight = resources.getDimensionPixelSize(id);
        }
        return statusBarHeight;
    }

    /**
     * Convert DIP to PX
     *
     * @param dipValue Density independent pixel
     * @return Pixel value
     */
    public static int dip2px(float dipValue) {
        float scale = getDisplayDensity();
        // Adding 0.5 before the int cast rounds positive values to the nearest integer. For
        // example, density 2.75 and 10 dp give 27.5 + 0.5 = 28.0, so 28 px. Negative values are
        // cut toward zero, so -27.5 becomes -27.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Convert PX to DIP
     *
     * @param pxValue Pixel
     * @return DIP value
     */
    public static int px2dip(float pxValue) {
        float scale = getDisplayDensity();
        // Uses the same rounding: 100 px at density 2.75 is 36.36 + 0.5, so 36 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * @return resources.displayMetrics.density
     */
    public static float getDisplayDensity() {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.density;
    }

    @Deprecated
    public static int getDisplayWidth() {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.widthPixels;
    }

    @Deprecated
    public static int getDisplayWidth(Context context) {
        int width = getDisplayMetrics(context).widthPixels;
        // A zero width is retried through the cached variant only when the A/B flag is on.
        if (width == 0 && isDealWithDisplayMetricsZero()) {
            return getDisplayWidthV2(context);
        }

        return width;
    }

    @Deprecated
    public static int getDisplayWidthWithCache(Context context) {
        return getDisplayWidthV2(context);
    }

    /**
     * -1 means not yet read. Once set to a non-zero value it is kept, so later size changes or
     * other contexts do not update it.
     */
    private static int displayWidth = -1;

    @Deprecated
    public static int getDisplayWidthV2(Context context) {
        if (displayWidth == -1) {
            // The first caller's context decides the cached width.
            displayWidth = getDisplayMetrics(context).widthPixels;
        }

        // Fallback when the metrics report 0; only an Activity context is used. From R onward it
        // reads the current window bounds. Before R it reads the decor view width, but only if the
        // decor already exists, since peekDecorView does not create it. An exception is logged and
        // leaves the width as it was.
        if (displayWidth == 0 && isDealWithDisplayMetricsZero()) {
            try {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        displayWidth = activity.getWindow().getWindowManager().getCurrentWindowMetrics().getBounds().width();
                    } else {
                        activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                        View decorView = activity.getWindow().peekDecorView();
                        if (decorView != null) {
                            displayWidth = decorView.getWidth();
                        }
                    }
                }
            } catch (Throwable th) {
               Logger2.error(TAG, "getDisplayWidthV3 error " + th);
            }

            // If the width is still 0 it is returned and stored, so the next call (with the flag
            // on) runs the fallback again.
            if (displayWidth == 0) {
                Logger2.error(TAG, "getDisplayHeightV3 error: height is 0!");
            }
        }

        return displayWidth;
    }

    @Deprecated
    public static int getDisplayHeight() {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.heightPixels;
    }

    @Deprecated
    public static int getDisplayHeight(Context context) {
        int height = getDisplayMetrics(context).heightPixels;
        if (height == 0 && isDealWithDisplayMetricsZero()) {
            return getDisplayHeightV2(context);
        }

        return height;
    }

    @Deprecated
    public static int getDisplayHeightWithCache(Context context) {
        return getDisplayHeightV2(context);
    }

    /**
     * Same caching rules as displayWidth: -1 until first read, then kept.
     */
    private static int displayHight = -1;

    @Deprecated
    public static int getDisplayHeightV2(Context context) {
        if (displayHight == -1) {
            displayHight = getDisplayMetrics(context).heightPixels;
        }

        // Same fallback as for the width, using the window bounds height or the decor view height;
        // a non-Activity context leaves 0.
        if (displayHight == 0 && isDealWithDisplayMetricsZero()) {
            try {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        displayHight = activity.getWindow().getWindowManager().getCurrentWindowMetrics().getBounds().height();
                    } else {
                        View decorView = activity.getWindow().peekDecorView();
                        if (decorView != null) {
                            displayHight = decorView.getHeight();
                        }
                    }
                }
            } catch (Throwable th) {
                Logger2.error(TAG, "getDisplayHeightV3 error " + th);
            }

            if (displayHight == 0) {
                Logger2.error(TAG, "getDisplayHeightV3 error: height is 0!");
            }
        }

        return displayHight;
    }

    private static boolean isDealWithDisplayMetricsZero(){
        // The flag defaults to false, so the zero-size fallbacks stay off unless the flag is
        // enabled.
        return AbTestManager.getAbTest().isFlowControl("screen_utils_deal_with_zero_width_6360",false);
    }


    /**
     * Both sides come from the application metrics, not from any Activity.
     */
    public static int getScreenMin() {
        return Math.min(getDisplayWidth(), getDisplayHeight());
    }

    public static int getScreenMax() {
        return Math.max(getDisplayWidth(), getDisplayHeight());
    }

    public static int getDialogWidth() {
        // 85 % of the shorter side, truncated: 1080 px gives 918.
        return (int) ((getScreenMin() * 0.85));
    }

    public static float getScreenHeight() {
        float width = getDisplayHeight();
        float standardHeight = getDisplayWidth();
        // Takes the longer side, so the result is the portrait height whatever the current
        // orientation.
        float result = width > standardHeight ? width : standardHeight;
        Application context = PddActivityThread.getApplication();
        float statusBarHeight = getStatusBarHeight(context);
        float navBarHeight = getNavBarHeight(context);
        String manufacturer = android.os.Build.MANUFACTURER;
        // 魅族手机：若开启了 smartbar 自动隐藏，则仅减去状态栏高度，否则同时减去导航栏高度
        if (!TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().contains("meizu")) {
            // Example: a long side of 2340, a status bar of 80 and a navigation bar of 130 give
            // 2260 with the setting at 1 and 2130 otherwise. Other manufacturers get 2260.
            int hasFlag = Settings.System.getInt(PddActivityThread.getApplication().getContentResolver(), "mz_smartbar_auto_hide", 0);
            if (hasFlag == 1) {
                result = result - statusBarHeight;
            } else {
                result = result - statusBarHeight - navBarHeight;
            }

        } else {
            result = result - statusBarHeight;
        }

        return result;
    }

    /**
     * Convert SP to PX
     *
     * @param spValue SP
     * @return Pixel value
     */
    public static int sp2px(Context context, float spValue) {
        // scaledDensity includes the user's font scale, so the result follows the text size
        // setting. For example, scaledDensity 3.3 and 14 sp give 46.2 + 0.5, so 46 px. The context
        // must not be null.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * Convert PX to SP
     *
     * @param pxValue Pixel value
     * @return SP value
     */
    public static int px2sp(Context context, float pxValue) {
        // Inverse with the same rounding: 46 px at 3.3 gives 13.94 + 0.5, so 14 sp.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getFullScreenHeight(Activity activity) {
        if (activity == null) {
            return getDisplayHeight();
        }

        // getRealMetrics covers the whole display, including system decoration areas, so the
        // result can exceed getDisplayHeight. A null activity falls back to the application
        // metrics height.
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int getFullScreenWidth(Activity activity) {
        if (activity == null) {
            return getDisplayWidth();
        }

        // Same as getFullScreenHeight, for the width.
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static boolean isScreenOn() {
        // Once a screen broadcast has arrived, the cached status answers directly, and anything
        // but SCREEN_OFF counts as on.
        Integer status = screenStatus;
        if (status != null) {
            return NullUnboxGuard.intValue(status) != SCREEN_OFF;
        }

        // The first query schedules receiver registration. The answer here still comes from
        // PowerManager, and it is false if the service is missing or throws.
        tryRegistSreenStatus();

        boolean isOn = false;
        try {
            PowerManager pm = (PowerManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication(), Context.POWER_SERVICE);
            if (pm != null) {
                isOn = pm.isScreenOn();
            }
        } catch (Throwable th) {
            Logger2.info(TAG, th);
        }

        return isOn;
    }

    public static boolean isScreenLocked() {
        Integer status = screenStatus;
        if (status != null) {
            // Any status other than SCREEN_USER_PRESENT counts as locked, so both SCREEN_ON and
            // SCREEN_OFF report locked.
            return NullUnboxGuard.intValue(status) != SCREEN_USER_PRESENT;
        }

        tryRegistSreenStatus();

        try {
            KeyguardManager mKeyguardManager = (KeyguardManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication(), Context.KEYGUARD_SERVICE);
            if (mKeyguardManager != null) {
                // Before JELLY_BEAN only inKeyguardRestrictedInputMode is available; from then on
                // isKeyguardLocked is used.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    return mKeyguardManager.inKeyguardRestrictedInputMode();
                } else {
                    return mKeyguardManager.isKeyguardLocked();
                }
            }
        } catch (Throwable th) {
            Logger2.info(TAG, th);
        }

        // Reached when the service is missing or throws; the screen is then reported as unlocked.
        return false;
    }

    public static int getScreenState() {
        Integer status = screenStatus;
        if (status != null) {
            return NullUnboxGuard.intValue(status);
        }

        tryRegistSreenStatus();

        // Without a cached status the state is rebuilt from the two queries: on and locked gives
        // SCREEN_ON, on and unlocked gives SCREEN_USER_PRESENT, and off gives SCREEN_OFF.
        if (isScreenOn()) {
            if (isScreenLocked()) {
                return SCREEN_ON;
            } else {
                return SCREEN_USER_PRESENT;
            }
        } else {
            return SCREEN_OFF;
        }
    }

    /**
     * Null until the receiver has seen a screen broadcast. The receiver writes it, and the three
     * state queries read it.
     */
    private static Integer screenStatus = null;
    /**
     * Set before the task is scheduled, so later queries do not schedule registration again.
     */
    private static boolean hasListenScreenStatus = false;

    private static void tryRegistSreenStatus() {
        if (hasListenScreenStatus) {
            return;
        }

        hasListenScreenStatus = true;
        // Registration runs on the thread pool after a 10 s delay. No cached status exists until
        // then, nor until the first screen broadcast after that.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "ScreenUtil#tryRegistSreenStatus", () -> {
            tryRegistSreenStatusImpl();
        }, 10000L);
    }

    private static void tryRegistSreenStatusImpl() {
        // The flag defaults to true. While it is on, the receiver is not registered, screenStatus
        // stays null, and every query falls back to the system services.
        if (AbTestManager.getAbTest().isFlowControl("ab_cache_screen_status_5880", true)) {
            Logger2.info(TAG, "tryRegistSreenStatusImpl ab close");
            return;
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Registers the single static receiver on the application context; nothing here
            // unregisters it.
            NewBaseApplication.getContext().registerReceiver(mScreenStatusReceiver, filter);
        } catch (Throwable th) {
            Logger2.error(TAG,"registSreenStatusReceiver th:" + th);
        }
    }

    private static ScreenStatusReceiver mScreenStatusReceiver = new ScreenStatusReceiver();

    static class ScreenStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps each of the three filtered actions to its code; any other action leaves
            // screenStatus unchanged.
            if (SafeCollections.equals(Intent.ACTION_SCREEN_ON, (Object) intent.getAction())) {
                Logger2.info(TAG, "ACTION_SCREEN_ON");
                screenStatus = SCREEN_ON;
            } else if (SafeCollections.equals(Intent.ACTION_SCREEN_OFF, (Object) intent.getAction())) {
                Logger2.info(TAG, "ACTION_SCREEN_OFF");
                screenStatus = SCREEN_OFF;
            } else if (SafeCollections.equals(Intent.ACTION_USER_PRESENT, (Object) intent.getAction())) {
                Logger2.info(TAG, "ACTION_USER_PRESENT");
                screenStatus = SCREEN_USER_PRESENT;
            }
        }
    }

}
