/*
 * Splash screen that gates startup on the privacy agreement. On resume it either shows the
 * agreement dialog or goes straight on, and only after agreement are the startup initializers run
 * and the user sent to login or to the home route. A declined agreement leads to a second dialog
 * whose result reopens the first, so the loop ends only on agreement. Once it has navigated on,
 * the splash finishes itself one second after it is paused.
 */
package com.valdanor.deliver;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.utils.AgreementUtils;
import com.valdanor.foundation.basekit.utils.LoginUtils;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.basekit.thread.MainThreadHandler.ThreadUtils;
import com.valdanor.router.Router;
import com.valdanor.startup.StartupInitializer;
import com.valdanor.tools.launch.LaunchCheck;
import com.valdanor.tools.launch.LaunchTask;

public class SplashActivity extends AppCompatActivity {
    private boolean shouldFinish = false;
    private boolean agreementDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app's task already exists and this launch came from the launcher icon, the
        // splash closes at once and the running task is shown instead; finishing inside onCreate
        // means onResume does not run.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 同意隐私协议后跳主页
        if (!agreementDialogShown) {
            if (AgreementUtils.needShowAgreement(PddActivityThread.getApplication())) {
                agreementDialogShown = true;
                final AppAgreementDialog dialog = new AppAgreementDialog();
                dialog.setOnResultListener(result -> {
                    if (result == 1) { //同意协议
                        AgreementUtils.setAgreed(PddActivityThread.getApplication());
                        runStartupTasks();
                        navigateNext();
                        agreementDialogShown = false;
                    } else {
                        AppCheckAgreementDialog checkDialog = new AppCheckAgreementDialog();
                        // Whatever the check dialog returns, the same agreement dialog instance is
                        // shown again; res is not examined.
                        checkDialog.setOnResultListener(res -> showAgreementDialog(dialog, SplashActivity.this, res));
                        checkDialog.show(SplashActivity.this.getSupportFragmentManager(), "AppCheckAgreementDialog");
                    }
                });
                dialog.show(SplashActivity.this.getSupportFragmentManager(), "AppAgreementDialog");
            } else {
                navigateNext();
            }
        }
    }

    private static void showAgreementDialog(AppAgreementDialog dialog, Activity activity, int res) {
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "AppAgreementDialog");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The finish is posted one second later rather than done in onPause itself.
        if (shouldFinish) {
            // 延迟关闭启动页
            ThreadUtils.getUiHandler().postDelayed(this::exit, 1000);
        }
    }

    private void exit() {
        finish();
    }

    private void navigateNext() {
        // Set first, so the pause caused by the next screen triggers the delayed finish.
        shouldFinish = true;
        PLog.e("SplashActivity", "onResume");
        LaunchTask.execute();
        RemoteConfig.instance().updateABManually();
        LaunchCheck.execute();
        if (!LoginUtils.isLogin()) {
            LoginUtils.goLogin(this, true);
        } else {
            Router.build("home").go(this);
        }
    }

    private void runStartupTasks() {
        StartupInitializer.initPrimary();
        StartupInitializer.initSecondary();
    }
}
