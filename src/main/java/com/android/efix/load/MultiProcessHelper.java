/*
 * Decides, after a patch version is installed, in which processes and at what moment it takes
 * effect. onInstallFinished splits the target between the main process and named processes.
 * handleApply writes method id files through StorageHelper, then either loads right away (scene 1)
 * or preloads and kills processes once the screen turns off or the app goes to the background.
 * applyInProcesses marks named processes and can broadcast a hot apply. runDex2oat optimizes the
 * jar on its own and only reports the outcome.
 */
package com.android.efix.load;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.lifecycle.AppStateListener;
import com.android.efix.EfixMmkv;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.lifecycle.AppForegroundMonitor;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meco.core.dexopt.DexOptimizer;
import meco.core.dexopt.DexOptimizerCallback;

public class MultiProcessHelper {
    private static final String TAG = "EfixMultiProcessHelper";
    private final Context context;
    private final StorageHelper dirManager;

    MultiProcessHelper(Context context, StorageHelper dirManager) {
        this.context = context;
        this.dirManager = dirManager;
    }

    /**
     * applyProcess 2 with a non-empty list targets named processes: if "main" is listed the main
     * process is handled as applyProcess 1, otherwise the version is recorded as not applied
     * there. Any other applyProcess, or 2 with a null or empty list, goes straight to handleApply.
     */
    public void onInstallFinished(long newVersion, int applyProcess, int applyScene,
                                  List<String> specifyProcesses) {
        Logger2.i(TAG, "onInstallFinished %s, applyProcess: %s, applyScene: %s.",
                newVersion, applyProcess, applyScene);
        if (applyProcess == 2 && specifyProcesses != null
                && specifyProcesses.size() > 0) {
            if (specifyProcesses.contains("main")) {
                handleApply(applyScene, newVersion, 1);
            } else {
                EfixMmkv.setMainProcessNotApply(newVersion);
            }
            // Removes "main" from the caller's list in place before the rest is handed on.
            specifyProcesses.remove("main");
            applyInProcesses(applyScene, newVersion, specifyProcesses);
        } else {
            handleApply(applyScene, newVersion, applyProcess);
        }
    }

    /**
     * For each named process, saves the method ids into that process's available file; only scene
     * 1 then broadcasts a hot apply, and a failed broadcast is reported, not rethrown.
     */
    private void applyInProcesses(final int applyScene, final long version, final List<String> processes) {
        for (String process : processes) {
            if ("main".equals(process)) {
                continue;
            }
            Logger2.i(TAG, "apply specify process: %s.", process);
            dirManager.saveMethodIds(version, dirManager.getSpecifyAvailableFile(process));
        }

        if (applyScene == 1) {
            try {
                EBroadcast.notifyHotApply(context, version);
            } catch (Exception e) {
                reportMultiProcEvent("multi_proc_hotfix_exception", version);
                Logger2.e(TAG, "multiProcessDoHotApply exception: %s.", e.getMessage());
            }
        }
    }

    /**
     * Optimization runs through DexOptimizer with callbacks on a handler for the Upgrade thread
     * biz; success and failure both report cost_time measured from just before the callback is
     * set. A Throwable while starting is reported as dex_opt_fail.
     */
    void runDex2oat(File efixJarFile, final long version) {
        Logger2.i(TAG, "doDex2oat %s.", efixJarFile.getAbsolutePath());
        try {
            final DexOptimizer dexOptimizer = new DexOptimizer();
            final long startTime = SystemClock.elapsedRealtime();
            dexOptimizer.setCallback(new DexOptimizerCallback() {
                @Override
                public Handler createHandler(Looper looper) {
                    return HandlerBuilder.generate(ThreadBiz.Upgrade, looper).buildOrigin("Efix#DexOptimizer");
                }

                @Override
                public void onStart() {
                    reportMultiProcEvent("begin_dex2oat", version);
                }

                @Override
                public void onSuccess() {
                    Map<String, Long> map = new HashMap<>();
                    map.put("cost_time", SystemClock.elapsedRealtime() - startTime);
                    EfixUtils.reportEventNoSampleMap("dex2oat_suc", version, null, map);
                }

                @Override
                public void onFail(String error) {
                    Map<String, Long> map = new HashMap<>();
                    map.put("cost_time", SystemClock.elapsedRealtime() - startTime);
                    EfixUtils.reportEventNoSampleMap("dex2oat_fail", version, null, map);
                }
            });
            dexOptimizer.optimize(efixJarFile.getAbsolutePath(), context);
        } catch (Throwable e) {
            Logger2.e(TAG, "DexOptimizer exception: %s, %s", e.getMessage(), Log.getStackTraceString(e));
            EfixUtils.reportEventWithTag("dex_opt_fail", version, "errMsg", e.getMessage());
        }
    }

    /**
     * applyProcess 0 covers all processes, so a sub-process available file is written first; a
     * failed write is reported and then checked with isSubAvailableValid().
     */
    private void handleApply(int applyScene, long version, int applyProcess) {
        if (applyProcess == 0) {
            if (!dirManager.saveMethodIds(version, dirManager.getSubAvailableFile())) {
                reportMultiProcEvent("create_available_dir_sub_process_fail", version);
                dirManager.isSubAvailableValid();
            }
        }

        switch (applyScene) {
            case 1:
                // Scene 1 applies at once: the main available file is written, then applyProcess 1
                // loads in this process and 0 also broadcasts a hot apply; with applyProcess 2
                // (named processes, empty list) only the file is written.
                if (!dirManager.saveMethodIds(version, dirManager.getAvailableFile())) {
                    reportMultiProcEvent("create_available_dir_fail", version);
                    dirManager.isAvailableValid();
                }
                if (applyProcess == 1) {
                    EfixUtils.loadPatch(context, version);
                } else if (applyProcess == 0) {
                    try {
                        EfixUtils.loadPatch(context, version);
                        EBroadcast.notifyHotApply(context, version);
                    } catch (Exception e) {
                        reportMultiProcEvent("multi_proc_hotfix_exception", version);
                        Logger2.e(TAG, "multiProcessDoHotApply exception: %s.", e.getMessage());
                    }
                }
                break;
            default:
                // any other scene waits for the screen to turn off
                try {
                    // Preload only builds and parses the patch in mode 3; the ApplyHelper it
                    // returns is not kept here, and its cost is reported under mode 3.
                    EfixLoaderManager.getInstance(context).preload(version);
                    EfixUtils.reportLoadStats("first_load_cost", 3, version);
                    if (!dirManager.saveMethodIds(version, dirManager.getAvailableFile())) {
                        reportMultiProcEvent("create_available_dir_fail", version);
                        dirManager.isAvailableValid();
                    }

                    Logger2.i(TAG, "begin call register screen");
                    // The receiver registers itself in its constructor, so the instance need not
                    // be kept.
                    new ScreenStateReceiver(context, new ScreenStateReceiver.ScreenOffListener() {
                        @Override
                        public void onScreenOff() {
                            Logger2.i(TAG, "on screen off");
                            killOnScreenOff(context, applyProcess, version);
                        }
                    });
                } catch (Exception e) {
                    reportMultiProcEvent("register_screen_off_exception", version);
                    Logger2.e(TAG, "register exception %s, %s.", e.getMessage(), Log.getStackTraceString(e));
                }
                break;
            // Scene 2 does the same preload and file write, then kills once the app is in the
            // background: at once if it already is, otherwise from an AppForegroundMonitor
            // listener on the next switch to the background.
            case 2:
                try {
                    EfixLoaderManager.getInstance(context).preload(version);
                    EfixUtils.reportLoadStats("first_load_cost", 3, version);
                    if (!dirManager.saveMethodIds(version, dirManager.getAvailableFile())) {
                        reportMultiProcEvent("create_available_dir_fail", version);
                        dirManager.isAvailableValid();
                    }

                    Logger2.i(TAG, "begin detect app enter bg");
                    if (AppForegroundMonitor.isForeground()) {
                        AppForegroundMonitor.addListener(new AppStateListener() {
                            @Override
                            public void onAppBackground() {
                                Logger2.i(TAG, "app switch to bg, kill app");
                                killOnScreenOff(context, applyProcess, version);
                            }
                        });
                    } else {
                        Logger2.i(TAG, "app is on bg, kill app");
                        killOnScreenOff(context, applyProcess, version);
                    }
                } catch (Exception e) {
                    reportMultiProcEvent("detect_bg_exception", version);
                    Logger2.e(TAG, "detect bg exception %s, %s.", e.getMessage(), Log.getStackTraceString(e));
                }
                break;
        }
    }

    /**
     * Other processes are killed only when currentProcess is 0; this process is killed in every
     * case, and its kill is posted last.
     */
    private static void killOnScreenOff(Context context, int currentProcess, long version) {
        if (currentProcess == 0) {
            // other processes of this app, except the _jss ones
            killOtherProcesses(context);
        }
        reportMultiProcEvent(currentProcess == 0 ?
                "kill_all_process_when_off" :
                "kill_main_when_off", version);
        killCurrentProcess();
    }

    private static void killOtherProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // With no ActivityManager or no running list, no other process is killed.
        if (am == null) {
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();

        if (runningAppProcessInfoList == null) {
            return;
        }

        for (ActivityManager.RunningAppProcessInfo runningAppProcesses : runningAppProcessInfoList) {
            // A process qualifies only with this app's uid and a pid other than our own, so this
            // process is left for killCurrentProcess.
            if (runningAppProcesses.uid == android.os.Process.myUid() && runningAppProcesses.pid != android.os.Process.myPid() && !isJssProcess(runningAppProcesses)) {
                killProcess(runningAppProcesses.pid);
            }
        }
    }

    private static void killCurrentProcess() {
        killProcess(android.os.Process.myPid());
    }

    /**
     * The kill is posted to ThreadExecutor instead of done inline, so the caller returns first; on
     * the default single handler thread, kills run in the order they were posted.
     */
    private static void killProcess(final int pid) {
        Logger2.i(TAG, "killProcess: %s.", pid);
        ThreadExecutor.post(() -> doKillProcess(pid));
    }

    private static void doKillProcess(int pid) {
        android.os.Process.killProcess(pid);
    }

    /**
     * True only for a non-empty process name ending in "_jss"; a null name never matches.
     */
    private static boolean isJssProcess(ActivityManager.RunningAppProcessInfo runningAppProcesses) {
        return !TextUtils.isEmpty(runningAppProcesses.processName) && runningAppProcesses.processName.endsWith("_jss");
    }

    private static void reportMultiProcEvent(String event, long version) {
        EfixUtils.reportEvent(event, version);
    }

    /**
     * Fires the listener on the first screen-off broadcast and unregisters after any broadcast it
     * receives, so it acts at most once.
     */
    public static class ScreenStateReceiver {
        public interface ScreenOffListener {
            void onScreenOff();
        }

        public ScreenStateReceiver(Context context, final ScreenOffListener listener) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent gives an empty action, which fails the screen-off check but
                    // still leads to unregistering.
                    String action = intent == null ? "" : intent.getAction();
                    Logger2.i(TAG, "ScreenState onReceive action %s,", action);
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        if (listener != null) {
                            listener.onScreenOff();
                        }
                    }
                    context.unregisterReceiver(this);
                }
            }, intentFilter);
        }
    }
}
