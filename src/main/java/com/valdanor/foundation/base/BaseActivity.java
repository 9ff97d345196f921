/*
 * Abstract base for the app's activities. onCreate prepares the window, calls the subclass hooks
 * in a fixed order (handleIntent, getLayoutId, initViews, initData), applies the status-bar style
 * and subscribes to the risk-challenge message through MessageCenter. The lifecycle callbacks log
 * each step, record the resumed activity in the static currentActivity, and broadcast
 * APP_FOREGROUND_CHANGED when the shared static isForeground flag changes. A risk-challenge
 * message with the matching error code opens a verification dialog on currentActivity. A static
 * AtomicBoolean keeps at most one such dialog open across all instances, and tip overlays go
 * through a per-instance ProgressController.
 */
package com.valdanor.foundation.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvetor.android.common.interfaces.NameHolder;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.uikit.risk.CheckAccountByImageDialog;
import com.valdanor.foundation.uikit.widgets.progress.ProgressController;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.util.ColorUtils;
import com.valdanor.pinduoduo.util.OreoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements NameHolder {
    /**
     * Shared by all subclass instances: checkAppForeground sets it only while it is false, and
     * checkAppBackground clears it whenever AppUtils reports that the app is not in front.
     */
    public static boolean isForeground;
    /**
     * Holds the last activity to reach onResume and is never cleared here, so handleRiskChallenge
     * checks isDestroyed and isFinishing before showing a dialog on it.
     */
    public static AppCompatActivity currentActivity;
    /**
     * Static guard that keeps a single risk-verification dialog open across every activity; it is
     * reset when the dialog is dismissed or cannot be shown.
     */
    private static AtomicBoolean checkDialogShowing = new AtomicBoolean();
    /**
     * Holds the message names this activity listens to; registerMessageTypes adds to it without
     * duplicates while synchronized on the list itself.
     */
    protected final List<String> messageTypes = new ArrayList<>();
    /**
     * Kept in a field so that register and unregister receive the same receiver object.
     */
    protected MessageReceiver messageReceiver = this::onReceive;
    /**
     * Visibility flags applied to the decor view in white mode, and applied again whenever the
     * system clears the fullscreen bit.
     */
    private final int systemUiFlags;
    private ProgressController tipManager;

    public BaseActivity() {
        systemUiFlags = 0x2400;
        tipManager = new ProgressController();
    }

    /**
     * Only the risk-challenge message is handled here; subclasses that register more types
     * override this and can call super to keep the challenge handling.
     */
    public void onReceive(Message2 message) {
        if (SafeCollections.equal(message.name, "message_risk_challenge")) {
            handleRiskChallenge(message.payload);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Logger2.i("Deliver.BaseActivity", "onCreate " + getClass().getName());
        // With pan mode the window keeps its size and the content shifts so that the focused field
        // stays visible above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // This runs before super.onCreate and only for translucent or floating windows that pass
        // the Oreo target check, behind an A/B switch that defaults to on.
        if (AbTestManager.getBoolean("ab_station_translucent_fix_14602", true) && OreoUtils.isOreoTargetCompat() && OreoUtils.isTranslucentOrFloating(this)) {
            OreoUtils.changeOrientation(this); //透明背景页面的适配
        }
        super.onCreate(bundle);
        // handleIntent runs before setContentView, so subclasses can read extras here, but no
        // views exist yet.
        handleIntent(getIntent());
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // A layout id of 0 or less skips setContentView, and the subclass must then set its own
        // content.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
        }
        setStatusBarStyle(true);
        // The status-bar height is added to the existing margin unless isStatusBarOverlay is true;
        // e.g. a 10px top margin with a 24px status bar becomes 34px.
        if (getStatusBarPaddingViewId() != 0) {
            View view = findViewById(getStatusBarPaddingViewId()); //因为使用了透明状态栏后，内容会向上偏移
            int height = isStatusBarOverlay() ? 0 : ScreenUtil.getStatusBarHeight(this);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.topMargin += height;
            view.setLayoutParams(marginLayoutParams);
        }
        // On each visibility change the listener checks the fullscreen bit and applies the stored
        // flags again if that bit is clear.
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideSystemUiIfNeeded(decorView, visibility);
            }
        });
        // Subscribes to risk challenges before initViews runs, so types that subclasses register
        // later are added to this same list.
        registerMessageTypes(Arrays.asList("message_risk_challenge"));
        initViews();
        initData();
    }

    /**
     * Applies systemUiFlags again only when the reported visibility lacks the fullscreen bit; when
     * the bit is set, nothing changes.
     */
    private void hideSystemUiIfNeeded(View decorView, int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.setSystemUiVisibility(systemUiFlags);
        }
    }

    /**
     * Layout resource inflated in onCreate; return 0 or less to skip inflation.
     */
    protected abstract int getLayoutId();

    /**
     * Called once from onCreate, after the content view and status-bar style are set.
     */
    protected abstract void initViews();

    /**
     * Optional hook called right after initViews.
     */
    protected void initData() {
    }

    /**
     * @return  the id of view will add StateBar Height
     */
    protected int getStatusBarPaddingViewId() {
        // A value of 0 means no view receives the status-bar offset.
        return 0;
    }

    /**
     * 是否采用状态栏沉浸式效果
     */
    protected boolean isStatusBarOverlay() {
        // Returning true leaves the padding view's margin unchanged, so content sits under the
        // status bar.
        return false;
    }

    /**
     * Receives the launching intent from onCreate before any layout is inflated.
     */
    protected void handleIntent(Intent intent) {
    }

    protected void unregisterMessages() {
        // Removes this receiver for every registered type at once; onDestroy calls it before
        // super.
        MessageCenter.getInstance().unregister(this.messageReceiver);
    }

    /**
     * Merges newTypes into messageTypes, skipping duplicates, and then registers the full list
     * again; e.g. an existing [a] plus [a, b] gives [a, b]. Null or empty input returns without
     * registering anything.
     */
    public void registerMessageTypes(List<String> newTypes) {
        if (newTypes == null || SafeCollections.size(newTypes) == 0) {
            return;
        }

        synchronized (this.messageTypes) {
            Iterator it = SafeCollections.iterator(newTypes);
            while (it.hasNext()) {
                String type = (String) it.next();
                if (!this.messageTypes.contains(type)) {
                    this.messageTypes.add(type);
                }
            }
            MessageCenter.getInstance().register(this.messageReceiver, this.messageTypes);
        }
    }

    /**
     * White mode clears translucency, applies systemUiFlags, makes the status bar transparent and
     * picks the navigation-bar color by SDK level. Any other mode falls back to one fixed solid
     * color through setStatusBarColor.
     */
    public void setStatusBarStyle(boolean isWhiteMode) {
        if (isWhiteMode) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(this.systemUiFlags);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
            //android 6.0 虚拟按键背景是黑色的
            window.setNavigationBarColor(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? 0x60000000 : 0xffffffff);
        }
        else {
            // The default passed matches the parsed string, so the result is the same color even
            // if parsing fails.
            setStatusBarColor(ColorUtils.parseColorOrDefault("#FF2E63FD", 0xFF2E63FD));
        }
    }

    /**
     * Set the status bar to a solid color.
     *
     * @param color 要设置的颜色
     */
    public void setStatusBarColor(int color) {
        // Unlike white mode, this resets the system UI flags to 0 and makes the first content
        // child fit system windows, so content is laid out below the solid status bar.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.getDecorView().setSystemUiVisibility(0);
        ViewGroup mContentView = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
        // The content frame has no child until a layout is set, and in that case the inset request
        // is skipped.
        View mChildView = mContentView.getChildAt(0);
        if (mChildView != null) {
            ViewCompat.setFitsSystemWindows(mChildView, true);
            ViewCompat.requestApplyInsets(mChildView);
        }
    }

    @Override
    protected void onResume() {
        Logger2.i("Deliver.BaseActivity", "onResume " + getClass().getName());
        super.onResume();
        // Updated on every resume, so handleRiskChallenge shows its dialog on the activity that
        // resumed most recently.
        currentActivity = this;
    }

    @Override
    protected void onStart() {
        Logger2.i("Deliver.BaseActivity", "onStart " + getClass().getName());
        super.onStart();
        // Broadcasts only when coming from the background, as checkAppForeground does nothing
        // while the flag is already true.
        checkAppForeground();
    }

    @Override
    protected void onPause() {
        Logger2.i("Deliver.BaseActivity", "onPause " + getClass().getName());
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger2.i("Deliver.BaseActivity", "onStop " + getClass().getName());
        super.onStop();
        // Each stop asks AppUtils whether the app is still in front, and only when it is not does
        // the background message go out.
        checkAppBackground();
    }

    @Override
    protected void onDestroy() {
        Logger2.i("Deliver.BaseActivity", "onDestroy " + getClass().getName());
        // Unregistered before super.onDestroy, so messages stop reaching this activity before it
        // is torn down.
        unregisterMessages();
        super.onDestroy();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Applies the white style again each time focus returns, replacing any solid color set
            // since.
            setStatusBarStyle(true);
        }
    }

    /**
     * @see #isTaskRoot()
     */
    @Override
    public void onBackPressed() {
        // A root activity moves its task to the background instead of finishing, so pressing back
        // on the first screen keeps it alive.
        if (isTaskRoot()) {
            moveTaskToBack(false);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * 显示提示tip
     * @param msg   提示信息
     * @param style 提示框得样式{@link ProgressStyle}
     */
    public void showTip(String msg, ProgressStyle style) {
        // A null style falls back to TRANSPARENT, and the style name is passed as the only extra
        // info.
        showTipWithMessages(msg, new String[] {style == null ? ProgressStyle.TRANSPARENT.styleName : style.styleName});
    }

    /**
     * 显示提示tip，不可取消
     * @see #showTipWithOptions(String, boolean, String...)
     */
    public void showTipWithMessages(String message, String... extraInfos) {
        showTipWithOptions(message, false, extraInfos);
    }

    /**
     * 显示提示tip，cancelable表示是否可取消
     * @see ProgressController
     */
    public void showTipWithOptions(String message, boolean cancelable, String... extraInfos) {
        // The tip attaches to the window's content frame rather than to a subclass view.
        tipManager.show(findViewById(android.R.id.content), message, cancelable, extraInfos);
    }

    public void hideTip() {
        tipManager.hide();
    }

    public void hideKeyboard(Context context, View view) {
        KeyboardUtil.hide(context, view);
    }

    public void showKeyboard(Context context, View view) {
        KeyboardUtil.show(context, view);
    }

    /**
     * Sends state false each time it runs while AppUtils reports the background, whatever the
     * previous value of isForeground.
     */
    private void checkAppBackground() {
        if (!AppUtils.isAppForeground(this)) {
            PLog.i("Deliver.BaseActivity", "应用切换到后台了\t" + getClass().getSimpleName() + '\t' + SafeCollections.hashCode(this));
            isForeground = false;
            final Message2 msg = new Message2("APP_FOREGROUND_CHANGED");
            msg.put("state", isForeground);
            MessageCenter.getInstance().send(msg, true);
        }
    }

    /**
     * The static flag makes only the first start after a background switch broadcast state true.
     */
    private void checkAppForeground() {
        if (!isForeground) {
            isForeground = true;
            PLog.i("Deliver.BaseActivity", "应用切换到前台了\t" + getClass().getSimpleName() + '\t' + SafeCollections.hashCode(this));
            final Message2 msg = new Message2("APP_FOREGROUND_CHANGED");
            msg.put("state", isForeground);
            MessageCenter.getInstance().send(msg, true);
        }
    }

    /**
     * 收到通过消息管道下发的身份验证指令，弹出验证模块，完成验证
     */
    protected void handleRiskChallenge(JSONObject jsonObject) {
        // Only this error code opens the dialog; any other payload is ignored.
        if (jsonObject.optInt("errorCode") == 54001) {
            // compareAndSet lets a single caller through, and later challenges are dropped while a
            // dialog is open.
            if (checkDialogShowing.compareAndSet(false, true)) {
                // The verification token is stored in the static HttpUtils field before the dialog
                // opens.
                HttpUtils.authToken = jsonObject.optString("verifyAuthToken");
                CheckAccountByImageDialog accountByImageDialog = new CheckAccountByImageDialog();
                if (!currentActivity.isDestroyed() && !currentActivity.isFinishing()) {
                    accountByImageDialog.showDialog(currentActivity, BaseActivity::onRiskDialogDismissed);
                }
                else {
                    // Clears the guard when no live activity can host the dialog, so the next
                    // challenge can try again.
                    checkDialogShowing.compareAndSet(true, false);
                }

            }
        }
    }

    /**
     * Dismiss callback passed to the dialog; clearing the guard lets the next challenge open a new
     * dialog.
     */
    private static void onRiskDialogDismissed(Object v) {
        checkDialogShowing.compareAndSet(true, false);
    }

    @Override
    public String getName2() {
        return "";
    }
}
