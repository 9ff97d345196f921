/*
 * Runs the launch gate on every resume. On first launch it shows the agreement dialog; otherwise
 * it runs the start flow, which initializes services, sends a logged-out user to the login page,
 * and then either hands off to a SplashController for an ad or jumps straight to the home route.
 * The controller calls back through the listener methods: canShowSplash inflates the views and
 * binds cached material, onCountdownTick updates the skip label, and onRequestFailed and
 * onStatusChanged route home with a result code. Every home jump goes through jumpToHome, which
 * records that code with AppStartMonitor and arms closeOnPause.
 */
package com.valdanor.deliver.splash;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.AppAgreementDialog;
import com.valdanor.deliver.AppCheckAgreementDialog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.ui.HomePagePreloader;
import com.valdanor.deliver.service.LoginService;
import com.valdanor.deliver.service.NoticeService;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.startmonitor.AppStartMonitor;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.utils.JumpOutUtils;
import com.valdanor.foundation.basekit.utils.LoginCheckUtil;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.foundation.uikit.utils.StatusBarUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.valdanor.router.Router;
import com.valdanor.startup.TaskInitHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own SplashController listener, so the controller drives the ad screen entirely
 * through the overridden callbacks below.
 */
public class SplashActivity extends AppCompatActivity implements SplashController.SplashControllerListener {

    private ImageView splashImageView;
    private TextView skipView;

    /**
     * Assigned only on the ad path in loadSplashAd; it stays null when the flow jumps home
     * directly.
     */
    private SplashController splashLoader;
    /**
     * Written on an IO thread in canShowSplash and read by the task posted to the main handler,
     * which checks it for null before use.
     */
    private Bitmap splashBitmap;
    /**
     * True from the moment the first-launch agreement dialog is shown until the user accepts.
     * Later onResume calls, such as when the dialog returns focus, then neither stack a second
     * dialog nor start the flow early.
     */
    private boolean agreementShowing = false;
    /**
     * When true, the next onPause schedules finish one second later, so the splash disappears once
     * the home or login page covers it. The ad path clears it so the splash survives while the ad
     * is displayed.
     */
    private boolean closeOnPause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStartMonitor.getInstance().markStart("splash_create");
        // A MAIN/LAUNCHER intent landing on a non-root activity means the task already exists, so
        // this instance finishes immediately instead of running the flow again.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && SafeCollections.safeEquals(Intent.ACTION_MAIN, action)) {
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Static, so it counts resumes for the whole process rather than for this instance;
     * isFirstResume reads it.
     */
    private static int resumeCount = 0;

    @Override
    public void onResume() {
        super.onResume();

        // The guard keeps resumes that happen while the dialog is up from starting the flow behind
        // it.
        if (!agreementShowing) {
            if (KvStore.isFirstLaunch(PddActivityThread.getApplication())) {
                // 使用应用隐私协议弹窗
                agreementShowing = true;
                AppAgreementDialog appAgreementDialog = new AppAgreementDialog();
                appAgreementDialog.setClickListener(choice -> {
                    onAgreementChoice(appAgreementDialog, this, choice);
                });
                appAgreementDialog.show(getSupportFragmentManager(), "AppAgreementDialog");
            } else {
                startSplashFlow();
            }
        }

        // Incremented after the flow, so loadSplashAd sees 0 only on the very first resume. On
        // first launch, acceptance arrives in a later click callback, when the count is already 1,
        // so no ad is requested that time.
        resumeCount += 1;
    }

    private void onAgreementChoice(AppAgreementDialog appAgreementDialog, Activity activity, int choice) {
        // Choice 1 is acceptance; any other value opens the confirmation dialog instead of
        // proceeding.
        if (choice == 1) {
            KvStore.markNotFirstLaunch(PddActivityThread.getApplication());
            // Deferred startup tasks run only after consent and before the flow starts.
            TaskInitHelper.runDelayedTasks();
            startSplashFlow();
            // Cleared only after startSplashFlow has been called, so a resume triggered during the
            // flow cannot run it a second time.
            agreementShowing = false;
        } else {
            AppCheckAgreementDialog dialog = new AppCheckAgreementDialog();
            dialog.setClickListener(choice2 -> {
                // The confirmation dialog's click re-shows the original agreement dialog, so the
                // user returns to the same choice.
                showAgreementDialog(appAgreementDialog, activity, choice2);
            });
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "AppCheckAgreementDialog");
        }
    }

    /**
     * Static and receives the activity explicitly; the cast holds because SplashActivity is a
     * FragmentActivity through AppCompatActivity.
     */
    private static void showAgreementDialog(AppAgreementDialog appAgreementDialog, Activity activity, int choice2) {
            appAgreementDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "AppAgreementDialog");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (closeOnPause) {
            // Posted to the UI thread with a 1000 ms delay rather than finishing at once, giving
            // the next page time to appear over the splash.
            ThreadPool.getInstance()
               .uiTaskDelay(ThreadBiz.Tool, "SplashActivity#onPause", () -> closeSplash(), 1000L);
        }
    }

    private void closeSplash()
    {
        finish();
    }

    private void startSplashFlow() {
        // Set before the login check, so the login-page branch also closes the splash when it is
        // paused.
        closeOnPause = true;
        PLog.e("SplashActivity", "onResume");

        // 初始化核心配置
        LoginService.getInstance();
        // Refreshes both AB values before the splash decision below reads them.
        RemoteConfig.instance().updateABManually();
        RemoteConfig.instance().updateABExpManual();
        NoticeService.getInstance();

        // 判断是否完成登录
        if (!LoginCheckUtil.isLoggedIn()) {
            AppStartMonitor.getInstance().putExtra("login", "1");
            // Returns without touching the ad. After login, the next onResume reruns this method
            // with resumeCount at least 1, so it jumps home instead of showing an ad.
            LoginCheckUtil.openLoginPage(this, true);
            return;
        }

        // 启动闪屏页广告
        loadSplashAd();
    }

    private void loadSplashAd() {
        PLog.i("SplashActivity", "--splash--, loadAndShowSplash");

        // Home data is preloaded before the branch, so the home page benefits whether or not an ad
        // is shown.
        HomePagePreloader.getInstance().preloadHomeData();

        if (SplashController.isSplashEnabled()
                && isFirstResume()
                && SplashController.shouldRequestSplash()) {
            // 开屏
            closeOnPause = false;
            splashLoader = new SplashController(this);
            splashLoader.start(this);

            StatusBarUtils.applyImmersive(this);

        } else {
            // 非开屏或者开屏跳转至首页
            int code = 0;
            if (!SplashController.isSplashEnabled()) {
                code = 8;
            } else if (!SplashController.shouldRequestSplash()) {
                code = 1;
            } else {
                code = 7;
            }

            jumpToHome(code);
        }
    }

    private boolean isFirstResume() {
        return (resumeCount == 0);
    }

    @Override
    public boolean canShowSplash(SplashConfigEntity entity) {

        // 判断Activity当前状态
        if (ActivityTracker.isActivityDead(this)) {
            return false;
        }

        PLog.i("SplashActivity", "--splash--, onSplashShown");
        AppStartMonitor.getInstance().markStart("splash_ad_show");

        // 初始化View
        initViews();

        try {
            // 获取素材
            final File localResourceFile = SplashResourceManager.getCachedFile(entity.getAdConfig().materialLink);
            // The ad is shown only from a locally cached file; a cache miss aborts the display and
            // returns false.
            if (localResourceFile == null) {
                PLog.w("SplashActivity", "--splash--, localResourceFile is null! url:" + entity.getAdConfig().materialLink);
                return false;
            }

            // 跳过按钮
            skipView.setVisibility(View.VISIBLE);
            skipView.setText(getString(R.string.splash_skip_timer, entity.getSbConfig().showTime));
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PLog.i("SplashActivity", "--splash--, skip splash");
                    // Skipping ends the splash through the same path as the controller, with
                    // result code 6.
                    onStatusChanged(6);
                    SplashEventTracker.reportSplashClick(entity.getAdConfig().advertisementId);
                }
            });

            // 图片
            if (entity.getAdConfig().showType == 1) {
                final Runnable uiShowRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // decodeFile returns null on failure; the posted task then leaves the view
                        // unchanged.
                        splashBitmap = BitmapFactory.decodeFile(localResourceFile.getAbsolutePath());
                        Runnable bitmapShowTask = new Runnable() {
                            @Override public void run() {
                                if (splashBitmap != null
                                        && splashImageView != null
                                        && skipView != null) {
                                    splashImageView.setImageBitmap(splashBitmap);
                                    // The title and background colours are applied only when the
                                    // entity asks for them, and only after the bitmap is set.
                                    if (entity.useButtonTitleColor()) {
                                        int titleColor = entity.getButtonTitleColor();
                                        skipView.setTextColor(titleColor);
                                    }
                                    if (entity.useButtonBgColor()) {
                                        int bgColor = entity.getButtonBgColor();
                                        setButtonColor(bgColor, skipView);
                                    }
                                }
                            }
                        };
                        ThreadPool.getInstance()
                            .getMainHandler(ThreadBiz.Startup)
                            .post("SplashActivity#onSplashShown#showSplashBitmap", bitmapShowTask);
                    }
                };

                ThreadPool.getInstance()
                    .ioTask(ThreadBiz.Startup, "SplashActivity#onSplashShown#getSplashBitmap", uiShowRunnable);
            } else if (splashImageView != null && skipView != null) {
                Glide.with(this)
                    .load(localResourceFile.getAbsolutePath())
                        .into(splashImageView);
            }

            // 点击事件
            splashImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAdClick(entity);
                }
            });
            // The skip button was disabled in initViews and becomes clickable only after
            // everything is bound.
            skipView.setEnabled(true);

            // 上报PV / PD
            reportAdExhibit(entity);
            SplashEventTracker.reportSplashExposure(entity.getAdConfig().advertisementId);

            AppStartMonitor.getInstance().putExtra("is_splash_shown", "1");

            return true;
        } catch (Throwable e) {
            PLog.i("SplashActivity", e);
        }

        return false;
    }

    @Override
    public void onCountdownTick(long rest) {
        if (ActivityTracker.isActivityDead(this)) {
            return;
        }

        // rest is in milliseconds and is truncated to whole seconds; for example, 2500 shows 2 and
        // 800 shows 0. Only rest <= 0 switches to the plain skip label.
        long rtime = rest / 1000;
        PLog.i("SplashActivity", "--splash--, onSplashCountDown " + rtime);

        if (rest > 0) {
            SafeCollections.setText(skipView,
                    getString(R.string.splash_skip_timer, (int)rtime));
        } else {
            skipView.setText(R.string.splash_skip);
        }
    }

    @Override
    public void onRequestFailed() {
        if (ActivityTracker.isActivityDead(this)) {
            return;
        }

        PLog.i("SplashActivity", "--splash--, onSplashConfigTimeout");
        // A failed request ends the splash through onStatusChanged with code 4.
        onStatusChanged(4);
    }

    @Override
    public void onStatusChanged(int resultCode) {
        // Routing is skipped for an activity that is finishing or destroyed, so late controller
        // callbacks are ignored.
        if (ActivityTracker.isActivityDead(this)) {
            return;
        }

        PLog.i("SplashActivity", "--splash--, onSplashFinish");
        AppStartMonitor.getInstance().markStart("splash_ad_finish");

        jumpToHome(resultCode);
    }

    private void jumpToHome(int code) {
        PLog.i("SplashActivity", "--splash--, pageJump splashResultCode: " + code);
        // Arming closeOnPause here means the splash finishes one second after the home page pauses
        // it.
        closeOnPause = true;
        Router.build("home").go(this);

        AppStartMonitor.getInstance().markStart("splash_jump_to_home");
        AppStartMonitor.getInstance().putExtra("jump_page_code", String.valueOf(code));
    }

    private void initViews() {
        setContentView(R.layout.activity_splash);

        splashImageView = findViewById(R.id.mImgAdLogo);
        skipView = findViewById(R.id.mTvSkipSplash);

        // 跳过按钮先禁用掉
        skipView.setEnabled(false);
    }

    private void handleAdClick(SplashConfigEntity adInfoEntity) {
        PLog.i("SplashActivity", "--splash--, handleSplashAdOnClick");
        // Home is opened first with code 10, so the ad target opens on top of it.
        jumpToHome(10);

        boolean jumpFlag = false;
        // Only action types 20, 50 and 60 set jumpFlag from the helper's result; 30, 40 and any
        // unknown type leave it false.
        switch(adInfoEntity.getAdConfig().actionType) {
            case 20:
                jumpFlag = JumpOutUtils.jumpToPddOrFallback(this,
                    adInfoEntity.getAdConfig().actionLink, "advertisement");
                break;
            case 30:
                UrlRouter.getInstance().open(this, adInfoEntity.getAdConfig().actionLink);
                break;
            case 40:
                JumpOutUtils.jumpToPddApp(this,
                        adInfoEntity.getAdConfig().actionLink,
                        adInfoEntity.getAdConfig().bottomLink,
                        "advertisement");
                break;
            case 50:
                jumpFlag = JumpOutUtils.forwardUrl(this,
                        adInfoEntity.getAdConfig().actionLink,
                        adInfoEntity.getAdConfig().bottomLink,
                        "advertisement");
                break;
            case 60:
                jumpFlag = JumpOutUtils.jumpToPddOrMiniApp(this,
                        adInfoEntity.getAdConfig().actionLink,
                        adInfoEntity.getAdConfig().bottomAppletConfig,
                        adInfoEntity.getAdConfig().bottomLink,
                        "advertisement");
                break;
        }

        // The result is stored in a static field on JumpOutUtils for other code to read.
        JumpOutUtils.jumpEnabled = jumpFlag;
        SplashEventTracker.reportSplashDisplay(adInfoEntity.getAdConfig().advertisementId);
        // This finishes immediately instead of waiting for the delayed close on pause.
        finish();
    }

    private void reportAdExhibit(SplashConfigEntity adInfoEntity) {
        // The body carries the advertisement id and operate_type "1" for this exhibit report.
        Map<String, String> params = new HashMap<>();
        SafeCollections.put(params, "advertisement_id",
                adInfoEntity.getAdConfig().advertisementId);
        SafeCollections.put(params, "operate_type", "1");

        // Both callbacks only log; the result of the report never affects the splash flow.
        HttpUtils.postWithBody("/api/logistics_roubaix/advertisement/operate", null, params, new EntityCallback<BaseHttpEntity> () {
            @Override
            public void onSuccess(BaseHttpEntity entity) {
                super.onSuccess(entity);
                PLog.i("SplashActivity", "--splash--, exhibitFeedBack errorCode: " + entity.errorCode + ", isSuccess: " + entity.success);
            }


            @Override
            public void onRawData(int errorCode, String errorMsg) {
                super.onRawData(errorCode, errorMsg);
                PLog.e("SplashActivity", "--splash--, exhibitFeedBack errorCode: " + errorCode + ", errorMsg: " + errorMsg);
            }
        });
    }

    private void setButtonColor(int color, TextView button) {
        // Both the checked and unchecked states get the same colour, so the background stays
        // constant regardless of state.
        StateListDrawable stateListDrawable = new StateListDrawable();
        // mutate gives each drawable its own state, so setColor does not tint other users of the
        // same resource.
        GradientDrawable focused = (GradientDrawable) getApplication().getResources().getDrawable(R.drawable.button_backgroud_no_press).mutate();
        focused.setColor(color);
        GradientDrawable normal = (GradientDrawable) getApplication().getResources().getDrawable(R.drawable.button_backgroud_no_press).mutate();
        normal.setColor(color);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, focused);
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, normal);
        // setBackground exists only from API 16; on older devices the button keeps its default
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(stateListDrawable);
        }
    }

}
