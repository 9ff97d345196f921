/*
 * Runs the safe mode screen. On creation it reports entry along with the mode, crash type and
 * patch and upgrade state, then waits for the fix button. Pressing the button with a network
 * available shrinks safeImage and then runs a fix on a ThreadPool thread, chosen by the intent's
 * mode: apply a patch, apply an upgrade, or download an upgrade APK. Progress comes from handler
 * tasks that repost every 20 ms, advance shared counters and drive ProgressCallback, which posts
 * its view changes to the ThreadUtils handler. On finish the button becomes an exit or install
 * action; on a download failure the screen resets so the user can retry.
 */
package com.valdanor.pinduoduo.safemode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.thread.ThreadPool;
import com.valdanor.pinduoduo.basekit.thread.handler.ThreadUtils;

public class SafeModeActivity extends Activity implements View.OnClickListener {
    private TextView stepText;
    private FixImageView fixImage;
    private ImageView safeImage;
    private View progressLayout;
    private TextView topHint, bottomHint;
    private AnimatorSet scaleAnimator;
    private TextView fixButton;
    private TextView fixHint;
    private TextView ignoreButton;

    private SafeModeManager modeManager = SafeModeManager.getInstance();
    private ProgressCallback progressCallback;
    /**
     * Read from the "pdd_safe_mode_" extra, defaulting to 1. Mode 1 selects the patch path, 2 the
     * upgrade path, and any other value the APK download, which also changes the texts and the
     * exit action.
     */
    private int enterMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterMode = getIntent().getIntExtra("pdd_safe_mode_", 1);
        SafeModeReporter.onEnter(this);
        Logger.i("App.SafeModeActivity", "onCreate mode " + enterMode);
        setContentView(R.layout.lib_activity_safe_mode);

        stepText = findViewById(R.id.tv_fix_step);
        fixImage = findViewById(R.id.iv_fix);
        safeImage = findViewById(R.id.iv_safe);
        progressLayout = findViewById(R.id.ll_fix_progress);
        topHint = findViewById(R.id.tv_hint_top);
        bottomHint = findViewById(R.id.tv_hint_bottom);
        fixButton = findViewById(R.id.btn_fix);
        fixButton.setOnClickListener(this);
        topHint.setText(getString(R.string.lib_safe_mode_fix_start_top));
        bottomHint.setText(getString(R.string.lib_safe_mode_fix_start_bottom));
        fixHint = findViewById(R.id.tv_fix_hint);
        ignoreButton = findViewById(R.id.btn_ignore);
        ignoreButton.setOnClickListener(this);
        // The ring view stays hidden until onStart; safeImage shows in its place.
        fixImage.setVisibility(View.GONE);

        // These methods are called from the pool thread, from handler ticks and from the download
        // listener, so each one posts its view work to the ThreadUtils handler instead of touching
        // views directly.
        progressCallback = new ProgressCallback() {
            private long startTime;

            @Override
            public void onProgress(int progress, int max) {
                // Dividing by max + 1 keeps any progress below max at 99 or less. Example: 750 of
                // 1500 gives 75000 / 1501 = 49, and 1499 gives 99.
                final int percent = progress * 100 / (max + 1);
                ThreadUtils.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        fixImage.setPercent(percent);
                        stepText.setText(String.format("%d%%", percent));
                        // The button stays hidden for the whole run; only onFinish or reset shows
                        // it again.
                        fixButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onStart() {
                startTime = System.currentTimeMillis();
                ThreadUtils.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        safeImage.setVisibility(View.INVISIBLE);
                        fixImage.setVisibility(View.VISIBLE);
                        // Mode 3 uses its own texts and hides the ignore button, which reset shows
                        // again.
                        if (3 == enterMode) {
                            topHint.setText(getString(R.string.lib_safe_mode_fix_fixing_top_3));
                            bottomHint.setText(getString(R.string.lib_safe_mode_fix_fixing_bottom_3));
                            fixHint.setText(getString(R.string.lib_safe_mode_fixing_3));
                            ignoreButton.setVisibility(View.GONE);
                        } else {
                            topHint.setText(getString(R.string.lib_safe_mode_fix_fixing_top));
                            bottomHint.setText(getString(R.string.lib_safe_mode_fix_fixing_bottom));
                            fixHint.setText(getString(R.string.lib_safe_mode_fixing));
                        }
                        // Mode 1 switches FixImageView from the plain image to the ring.
                        fixImage.setFixMode(1);
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFinish() {
                long endTime = System.currentTimeMillis();
                // startTime is overwritten with the elapsed milliseconds for the log line.
                startTime = endTime - startTime;
                Logger.i("App.SafeModeActivity", "total " + startTime);
                ThreadUtils.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (3 == enterMode) {
                            topHint.setText(getString(R.string.lib_safe_mode_fix_finished_top_3));
                            bottomHint.setText(getString(R.string.lib_safe_mode_fix_finished_bottom_3));
                        } else {
                            topHint.setText(getString(R.string.lib_safe_mode_fix_finished_top));
                            bottomHint.setText(getString(R.string.lib_safe_mode_fix_finished_bottom));
                        }
                        progressLayout.setVisibility(View.GONE);
                        // Mode 2 makes the view draw its image again, and because the mode is now
                        // non-zero, onClick takes the exit branch.
                        fixImage.setFixMode(2);
                        safeImage.setImageResource(R.drawable.lib_safe_mode_ok);
                        fixButton.setVisibility(View.VISIBLE);
                        fixButton.setText(R.string.lib_safe_mode_btn_finish);
                        fixImage.setVisibility(View.GONE);
                        safeImage.setVisibility(View.VISIBLE);
                        // The OK image grows from scale 0 to 1. A zoom-in adds no end listener, so
                        // no new fix starts.
                        animateScale(true);
                    }
                });
            }

            @Override
            public void onFail() {
                // reset runs on the handler 250 ms later.
                ThreadUtils.getHandler().postDelayed(() -> reset(), 250);
            }

            private void reset() {
                // Removes any pending download tick so it cannot call onFinish after the screen is
                // reset.
                ThreadUtils.getHandler().removeCallbacks(downloadProgressTask);
                safeImage.setVisibility(View.VISIBLE);
                safeImage.setImageResource(R.drawable.lib_safe_mode_start);
                // animateScale(false) left the image at scale 0, so it is restored to full size
                // here.
                safeImage.setScaleX(1);
                safeImage.setScaleY(1);
                fixImage.setVisibility(View.GONE);
                // With mode 0, the next fix click goes back through the network check and the
                // shrink animation.
                fixImage.setFixMode(0);
                progressLayout.setVisibility(View.INVISIBLE);
                fixButton.setVisibility(View.VISIBLE);
                topHint.setText(getString(R.string.lib_safe_mode_fix_finished_top_3_failed));
                bottomHint.setText(getString(R.string.lib_safe_mode_fix_finished_bottom_3_failed));
                fixButton.setEnabled(true);
                fixButton.setText(getString(R.string.lib_safe_mode_btn_restart));
                currentProgress = 1;
                ignoreButton.setVisibility(View.VISIBLE);
            }
        };

        // Entry report with code 100, carrying the manager data, real mode, enter mode, crash type
        // and the patch and upgrade bodies from UpgradeHelper.
        Map<String, String> params = SafeModeReporter.buildParams(this);
        params.put("error_code", String.valueOf(100));
        params.put("desc", "enter safe mode");
        params.put("data", modeManager.getData().toString());
        params.put("real_mode", String.valueOf(modeManager.getRealMode()));
        params.put("enter_mode", String.valueOf(enterMode));
        params.put("crash_type", String.valueOf(modeManager.getCrashType()));

        String patchBody = UpgradeHelper.getPatchBody(getApplicationContext()).toString();
        String upgradeBody = UpgradeHelper.getUpgradeBody(getApplicationContext()).toString();
        params.put("patch_body", patchBody);
        params.put("upgrade_body", upgradeBody);
        SafeModeReporter.report(params);
        Logger.i("App.SafeModeActivity", "getPatchBody " + patchBody);
        Logger.i("App.SafeModeActivity", "getUpgradeBody " + upgradeBody);
    }

    /**
     * 执行缩放动画
     * @param zoomIn  放大还是缩小
     */
    private void animateScale(boolean zoomIn) {
        // zoomIn scales from 0 to 1, otherwise from 1 to 0; both axes animate together for 250 ms.
        float formStart = zoomIn ? 0.0f : 1.0f;
        float formEnd = zoomIn ? 1.0f : 0.0f;

        scaleAnimator = new AnimatorSet();
        ObjectAnimator propertyValuesHolderX = ObjectAnimator.ofFloat(safeImage, "scaleX", formStart, formEnd);
        ObjectAnimator propertyValuesHolderY = ObjectAnimator.ofFloat(safeImage, "scaleY", formStart, formEnd);
        scaleAnimator.playTogether(propertyValuesHolderX, propertyValuesHolderY);

        // 走开始应用补丁流程
        if (!zoomIn) {
            // Only the shrink starts the fix, once it ends. The listener removes itself so it
            // fires a single time.
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Logger.d("App.SafeModeActivity", "On Animation End");
                    scaleAnimator.removeListener(this);
                    startFixAsync();
                }
            });
        }

        scaleAnimator.setDuration(250);

        // BaseInterpolator exists only from API 22, so older devices keep the animators' default
        // timing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            BaseInterpolator interpolator = zoomIn? new DecelerateInterpolator() : new AccelerateInterpolator();
            scaleAnimator.setInterpolator(interpolator);
        }
        Logger.d("App.SafeModeActivity", "Execute Image Scale Animation Zoom:%s", zoomIn);
        scaleAnimator.start();
    }


    private void startFixAsync() {
        // Moves the fix work from the animation callback onto a ThreadPool thread.
        ThreadPool.getInstance().execute(() -> dispatchFixByMode());
    }

    private void dispatchFixByMode() {
        int mode = enterMode;
        // Stores the mode in the manager before any fix path starts; onClick stores it again on
        // exit.
        modeManager.setMode(mode);
        if (mode == 1) {
            fixWithPatch();
        } else if (mode == 2) {
            fixWithUpgrade();
        } else {
            downloadUpgrade();
        }
    }

    /**
     * Shared progress state: each tick adds progressStep to currentProgress until it reaches
     * maxProgress. At step 1 with a 20 ms delay, a full run is about 1499 ticks, roughly 30 s.
     */
    private int currentProgress = 1;
    private int maxProgress = 1500;
    private int progressStep = 1;
    /**
     * Written on the pool thread only after the fix call and checkUpgrade return, so earlier ticks
     * still use step 1.
     */
    private boolean upgradeNeeded = false;

    private void fixWithPatch() {
        // The ticks start first, so the bar moves while applyPatch and checkUpgrade run on this
        // thread.
        startProgressTask();
        SafeModeReporter.applyPatch(getApplicationContext());
        upgradeNeeded = !UpgradeHelper.checkUpgrade(getApplicationContext(), "https://meta.example/api/app/v1/patch/upgrade");
    }

    private void fixWithUpgrade() {
        startProgressTask();
        SafeModeReporter.applyUpgrade(getApplicationContext());
        upgradeNeeded = !UpgradeHelper.checkUpgrade(getApplicationContext(), "https://meta.example/api/app/v1/patch/upgrade");
    }

    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // If upgradeNeeded is seen while currentProgress is under 150, the step becomes 1500 /
            // 150 + 1 = 11 and stays 11 for the rest of the run, about 137 ticks from the start.
            // If the flag flips after 150, the step stays 1.
            if (upgradeNeeded) {
                if (currentProgress < 150) {
                    progressStep = maxProgress / (150) + 1;
                }
            }
            currentProgress += progressStep;
            // Reaching max calls onFinish and stops reposting; otherwise it reports the value and
            // schedules the next tick 20 ms later.
            if (currentProgress >= maxProgress) {
                progressCallback.onFinish();
            } else {
                progressCallback.onProgress(currentProgress, maxProgress);
                ThreadUtils.getHandler().postDelayed(progressTask, 20);
            }
        }
    };

    //////////////////////////////////////// 下载升级文件 /////////////////////////////////////////
    private File upgradeFile;
    /**
     * Set before the download starts. The download tick then returns without reposting, which ends
     * its chain, and the listener drives progress instead.
     */
    private boolean downloading = false;

    private Runnable downloadProgressTask = new Runnable() {
        @Override
        public void run() {
            if (downloading) {
                return;
            }
            // This tick only advances currentProgress and never calls onProgress; the listener
            // uses that value as the base of its computation.
            currentProgress += progressStep;
            if (currentProgress >= maxProgress) {
                progressCallback.onFinish();
            } else {
                ThreadUtils.getHandler().postDelayed(downloadProgressTask, 20);
            }
        }
    };

    private void downloadUpgrade() {
        // Same start sequence as startProgressTask but with the download tick, so the counter
        // rises at step 1 until downloading is set.
        currentProgress = 1;
        progressCallback.onStart();
        progressCallback.onProgress(currentProgress, maxProgress);
        ThreadUtils.getHandler().postDelayed(downloadProgressTask, 20);

        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(long total, long current) {
                // Finishes once total reaches current. Otherwise the ratio is mapped onto the
                // remaining range: currentProgress 100, total 300 and current 1000 give 100 + 1400
                // × 0.3 = 520.
                if (total >= current) {
                    progressCallback.onFinish();
                } else {
                    int progress = currentProgress + (int) ((maxProgress - currentProgress) * 1f * total / current);
                    progressCallback.onProgress(progress, maxProgress);
                }
            }

            @Override
            public void onFinish() {
                progressCallback.onFinish();
            }
        };

        // A null result calls onFail, which resets the screen for a retry.
        JSONObject jsonObject = UpgradeHelper.fetchUpgradeInfo(getApplicationContext(), "https://meta.example/api/app/v1/upgrade");
        if (jsonObject != null) {
            Logger.i("App.SafeModeActivity", maxProgress + " mCur " + currentProgress);
            downloading = true;
            // upgradeFile stays null unless the MD5 check passes, and onClick ignores the button
            // in mode 3 while it is null.
            upgradeFile = null;
            File apkFile = new File(getFilesDir(), "upgrade.apk");
            String url = jsonObject.optString("url");
            String md5 = jsonObject.optString("md5");
            UpgradeHelper.downloadFile(url, apkFile, listener);
            // An empty expected MD5 counts as a mismatch: any existing file is deleted, onFail
            // resets the screen and code 202 is reported.
            if (!TextUtils.isEmpty(md5) && TextUtils.equals(md5, SafeModeReporter.fileMd5(apkFile))) {
                upgradeFile = apkFile;
                // Code 201 is reported with the upgrade info JSON and the real mode. No onFinish
                // is called in this branch; that comes through the listener.
                Map<String, String> params = SafeModeReporter.buildParams(this);
                params.put("error_code", String.valueOf(201));
                params.put("desc", "receive apk ok");
                params.put("data", jsonObject.toString());
                params.put("real_mode", String.valueOf(modeManager.getRealMode()));
                SafeModeReporter.report(params);
                Logger.i("App.SafeModeActivity", url + " md5 ok");
            } else {
                Logger.i("App.SafeModeActivity", url + " md5 not equal");
                if (apkFile.exists() && !apkFile.delete()) {
                    Logger.i("App.SafeModeActivity", "delete " + apkFile.getName() + " failed");
                }
                progressCallback.onFail();

                Map<String, String> params = SafeModeReporter.buildParams(this);
                params.put("error_code", String.valueOf(202));
                params.put("desc", "receive apk failed");
                params.put("data", jsonObject.toString());
                params.put("real_mode", String.valueOf(modeManager.getRealMode()));
                SafeModeReporter.report(params);
            }
        } else {
            progressCallback.onFail();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new mode is only logged; enterMode and the screen keep the values set in
            // onCreate.
            int mode = intent.getIntExtra("pdd_safe_mode_", 1);
            Logger.i("App.SafeModeActivity", "onNewIntent mode " + mode);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View target) {
        int id = target.getId();
        if (id == R.id.btn_fix) {
            // Mode 0 means no fix has run, or reset restored that state. A fix starts only when
            // the network is available; otherwise a centered toast is shown.
            if (fixImage.getFixMode() == 0) {
                if (SafeModeReporter.isNetworkAvailable(getApplicationContext())) {
                    animateScale(false);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lib_safe_mode_check_network, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                // In mode 3 the button does nothing until a verified APK exists.
                if (enterMode == 3 && upgradeFile == null) {
                    return;
                }
                // The button is disabled first, so later taps do nothing while the activity
                // finishes.
                target.setEnabled(false);
                reportExitEvent(102, "exit safe mode");
                modeManager.setMode(enterMode);
                // Mode 3 hands the APK to the installer and finishes; other modes finish and then
                // call exitSafeMode.
                if (enterMode == 3) {
                    if (upgradeFile != null) {
                        SafeModeReporter.installApk(this, upgradeFile);
                        finish();
                    }
                } else {
                    finish();
                    SafeModeReporter.exitSafeMode(getApplicationContext());
                }
            }
        } else if (id == R.id.btn_ignore) {
            // The ignore button leaves without a fix and is reported as code 103.
            reportExitEvent(103, "cancel safe mode");
            finish();
            SafeModeReporter.exitSafeMode(getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key only logs and never leaves the screen.
        Logger.i("App.SafeModeActivity", "onBackPressed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startProgressTask() {
        // Resets progress to 1, shows the ring through onStart, reports the first value, then
        // starts progressTask 20 ms later.
        currentProgress = 1;
        progressCallback.onStart();
        progressCallback.onProgress(currentProgress, maxProgress);
        ThreadUtils.getHandler().postDelayed(progressTask, 20);
    }

    /**
     * Used by both exit paths; reports the code and description together with the manager's
     * current data.
     */
    private void reportExitEvent(int errorCode, String desc) {
        Map<String, String> params = SafeModeReporter.buildParams(this);
        params.put("error_code", String.valueOf(errorCode));
        params.put("desc", desc);
        params.put("data", modeManager.getData().toString());
        SafeModeReporter.report(params);
    }
}
