/*
 * Shows short text messages either through one cached system Toast or, through ToastView, as an
 * overlay inside an Activity window. Text requests go through queueTextWithYOffset. It drops empty
 * text and any request that arrives while the previous toast is still inside its display window.
 * It stores the rest in static pending fields under the class lock and posts message 1 to a
 * main-looper Handler. The handler calls flushPending, which passes the pending values to
 * displayToast on the main thread. displayToast reuses or rebuilds the cached Toast, records the
 * show time and duration that gate later requests, and places it using the gravity and offsets
 * captured from the first Toast it built.
 */
package com.valdanor.foundation.basekit.toast;

import android.app.Activity;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.basekit.util.ToastModeUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * 统一的吐丝文案显示服务
 */
public class ToastUtil {

    /**
     * Time of the last cached-toast show; it starts at 0, so the first request always passes the
     * gate in queueTextWithYOffset.
     */
    private static long lastShowTime = 0L;
    /**
     * Set by displayToast from the toast length: 0 gives 2000, 1 gives 3500, and any other value
     * is taken as milliseconds.
     */
    private static long displayDurationMs = 2000;// 默认短吐丝
    //动态改变的参数
    private static CharSequence pendingText;
    /**
     * Written by queueTextWithYOffset and read by flushPending, both holding the ToastUtil class
     * lock, so a reader never sees a half-written request.
     */
    private static int pendingGravity;
    private static int pendingDuration;
    private static int pendingYOffset;
    //只初始化一次的参数
    private static int defaultGravity = -1;
    /**
     * A defaultGravity of -1 means not yet captured; these three values are taken once from the
     * first Toast built in displayToast and then reused as the base position.
     */
    private static int defaultXOffset = 0;
    private static int defaultYOffset = 0;
    /**
     * The single cached system Toast; displayToast replaces it whenever isToastDetached returns
     * true.
     */
    private static Toast sysToast;
    private static ToastMarker primaryCallback, fallbackCallback;
    /**
     * Created lazily on the main looper, so the display work runs on the UI thread whichever
     * thread queued the text.
     */
    private static Handler mainHandler;

    static void showPending() {
        flushPending();
    }

    /**
     * A null context falls back to the Application, which is only used to resolve the resource
     * text.
     */
    public static void showResText(Context context, int resId) {
        if (context == null)
            context = PddActivityThread.getApplication();
        CharSequence text = context.getResources().getText(resId);
        queueText(text, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    /**
     * The context is not used; the text goes down the same queued system-toast path as showText.
     */
    public static void showTextInContext(Context ctx, String text) {
        queueText(text, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public static void showText(String s) {
        queueText(s, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    /**
     * The in-window ToastView is used only for a non-null activity when ToastModeUtil does not ask
     * for the system toast.
     */
    public static void showTextSmart(Activity activity, String text) {
        Context ctx = activity == null ? PddActivityThread.getApplication() : activity;
        if (ToastModeUtil.useSystemToast(ctx) || activity == null) {
            showText(text);
        } else {
            Logger2.info("YZToastUtil", "use activity toast short time");
            showActivityToast(activity, text);
        }
    }

    /**
     * The text is resolved through the Application's resources, whichever activity is passed.
     */
    public static void showActivityRes(Activity a, int resId) {
        String text = PddActivityThread.getApplication().getResources().getText(resId).toString();
        showActivityToast(a, text);
    }

    public static void showActivityToast(Activity a, String message) {
        ToastView.showText(a, message);
    }

    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Queued requests each post message 1, so dropping any still pending collapses
                    // a burst into one show of the latest pending values.
                    mainHandler.removeMessages(1);
                    switch (msg.what) {
                        case 1: {
                            showPending();
                            break;
                        }
                    }

                }
            };
        }
        return mainHandler;

    }


    /**
     * Margins that ToastView.showCustomToast applies to all four sides of the toast text in place
     * of its default top or bottom margins.
     */
    public static class ToastMargins {
        public int getTopMargin() {
            return topMargin;
        }

        public int getBottomMargin() {
            return bottomMargin;
        }

        public int getLeftMargin() {
            return leftMargin;
        }

        public int getRightMargin() {
            return rightMargin;
        }

        private int topMargin, bottomMargin, leftMargin, rightMargin;
    }

    private static synchronized void flushPending() {
        Application app = PddActivityThread.getApplication();
        // A negative length is clamped to 0, which is the value of Toast.LENGTH_SHORT.
        int duration = (pendingDuration < 0 ? 0 : pendingDuration);
        displayToast(app, pendingText, pendingGravity, duration);
    }

    public static void showTextCentered(String text) {
        showTextAt(text, Gravity.CENTER);
    }

    public static void showTextAt(String msg, int g) {
        // A length of 0 equals Toast.LENGTH_SHORT.
        queueText(msg, g, 0);
    }

    public static void queueText(CharSequence msg, int gravity, int length) {
        queueTextWithYOffset(msg, gravity, length, 0);
    }

    public static void queueTextWithYOffset(CharSequence msg, int gravity, int length, int dy) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // The gate drops a request only when the gap is strictly positive and below
        // displayDurationMs. For example, with a last show at 10000 and a window of 2000, a
        // request at 11500 is dropped and one at 12000 is queued. Dropped requests are not
        // retried.
        long currentTime = TimeStamp.getRealLocalTimeV2();
        // 上一条吐丝的显示时长内不再显示新的吐丝
        if (0 < currentTime - lastShowTime && currentTime - lastShowTime < displayDurationMs) {
            return;
        }
        synchronized (ToastUtil.class) {
            pendingText = msg;
            pendingGravity = gravity;
            pendingDuration = length;
            pendingYOffset = dy;
        }
        // Hands off to the main thread; the pending values may be overwritten again before the
        // message runs.
        getMainHandler().sendEmptyMessage(1);
    }

    private static void displayToast(Context app, final CharSequence text, final int gravity, int length) {
        Toast toast;
        // Three cases: build a new styled TextView toast, reuse the cached toast by swapping its
        // text, or show a one-off plain Toast.
        if (isToastDetached(sysToast)) {
            toast = sysToast = new Toast(app);
            ToastPatcher.patch(toast);
            TextView textView = new TextView(app);
            SafeCollections.setText(textView, text);
            textView.setTextColor(Color.WHITE);// 字体
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.app_toast_bg_large));
            textView.setGravity(Gravity.CENTER);
            textView.setMaxWidth(ScreenUtil.dip2px(270));
            int padding = ScreenUtil.dip2px(14);
            int vpadding = ScreenUtil.dip2px(12);
            textView.setPadding(padding, vpadding, padding, vpadding);

            toast.setView(textView);
            toast.setDuration(length);

            // Runs only once, because the static defaults keep the values from the first built
            // Toast and are never refreshed.
            if (defaultGravity == -1) {
                defaultGravity = toast.getGravity();
                defaultXOffset = toast.getXOffset();
                defaultYOffset = toast.getYOffset();
            }
        } else if (sysToast.getView() instanceof TextView) {
            SafeCollections.setText((TextView) sysToast.getView(), text);
            sysToast.setDuration(length);
        } else {
            // The one-off Toast is not cached and returns early, so it does not update
            // lastShowTime or the window and does not gate later requests.
            toast = Toast.makeText(app, text, length);
            ToastPatcher.patch(toast);
            toast.show();
            return;
        }
        lastShowTime = TimeStamp.getRealLocalTimeV2();
        // For example, LENGTH_LONG (1) gives 3500 ms, and a custom 5000 is kept as 5000 ms.
        displayDurationMs = length == 0 ? 2000 : (length == 1 ? 3500 : length);
        // With the default gravity (or -1) the offset is added to the captured default Y; for
        // example, a default of 100 plus 50 gives 150. Other gravities place the toast that far
        // from their own edge with X set to 0.
        if (pendingYOffset != 0) {
            if (gravity == defaultGravity || gravity == -1) {
                sysToast.setGravity(defaultGravity, defaultXOffset, defaultYOffset + pendingYOffset);
            } else {
                sysToast.setGravity(gravity, 0, pendingYOffset);
            }
        } else {
            if (gravity == defaultGravity || gravity == -1) {
                sysToast.setGravity(defaultGravity, defaultXOffset, defaultYOffset);
            } else {
                sysToast.setGravity(gravity, 0, 0);
            }
        }

        // The A/B flag defaults to true; while the current activity is finishing, the show is put
        // off by 100 ms on the UI thread instead of running at once.
        if (AbTestManager.getBoolean("ab_is_allow_toast_13000", true) && BaseActivity.currentActivity != null && BaseActivity.currentActivity.isFinishing()) {
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ToastUtil#sysToastShow", ToastUtil::showDelayed, 100);
        } else {
            sysToast.show();
        }
    }

    /**
     * Shows whatever sysToast holds when the delay ends, which may be a newer Toast if
     * displayToast replaced it in between.
     */
    private static void showDelayed() {
        sysToast.show();
    }

    /**
     * 返回true时需要重新创建系统Toast
     */
    private static boolean isToastDetached(Toast toast) {
        // A view that already has a parent is still attached to a window from an earlier show, so
        // a fresh Toast is built instead of reusing it.
        return toast == null
                || isBlacklistedModel() || toast.getView() == null || toast.getView().getParent() != null;
    }

    /**
     * Matches substrings of the combined manufacturer and model string; on matching devices every
     * call builds a new Toast.
     */
    private static boolean isBlacklistedModel() {
        String mode = DeviceUtil.getPhoneModelWithManufacturer();
        return !TextUtils.isEmpty(mode)
                && (mode.contains("IUNI") || mode.contains("欧新"));
    }
}
