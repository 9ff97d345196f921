/*
 * Starts patch loading early in process startup. loadEfix records the trigger time, installs the
 * adapter if none is set, then looks for a build-stamped marker under files/efix_download. The
 * main process checks one name; other processes check a shared sub-process name and then one
 * tagged for their own process. With a marker and a non-debug adapter, DelayLoadManager may take
 * the load; if it declines, the mode becomes 2 and EfixLoader starts at once. trackStartup later
 * reports the time since the trigger while a patch is active but not yet loaded.
 */
package com.android.efix.load;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.AdapterHolder;
import com.android.efix.EfixAdapter;
import com.android.efix.EfixLog;
import com.android.efix.PatchRunningInfo;
import com.valdanor.pinduoduo.app.ProcessNameUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.io.File;

public class EfixPreloader {
    public static void loadEfix(EfixAdapter adapter, Context ctx) {
        long triggerTime = SystemClock.elapsedRealtime();
        // Kept static so trackStartup measures from this same point.
        PatchRunningInfo.STARTUP_TRIGGER_TIME = triggerTime;
        if (!AdapterHolder.isAvailable()) {
            AdapterHolder.setAdapter(adapter);
        }
        boolean inMainProcess = TextUtils.equals(ProcessNameUtil.currentProcessName(), ctx.getPackageName());
        try {
            File availableFile;
            if (inMainProcess) {
                availableFile = new File(ctx.getFilesDir(), "efix_download/available_" + AppBuildConfig.buildTimestamp);
                if (!availableFile.exists()) {
                    availableFile = null;
                }
            } else {
                availableFile = new File(ctx.getFilesDir(), "efix_download/available_sub_p_" + AppBuildConfig.buildTimestamp);
                if (!availableFile.exists()) {
                    // fall back to the file written for this specific process
                    String currentProcessTag = EfixUtils.getProcessTag(ctx);
                    // For example, tag "x" and timestamp 1700 give
                    // efix_download/available_specify_x_1700.
                    availableFile = new File(ctx.getFilesDir(), String.format("efix_download/available_specify_%s_%s", currentProcessTag, Long.valueOf(AppBuildConfig.buildTimestamp)));
                    if (!availableFile.exists()) {
                        availableFile = null;
                    }
                }
            }
            if (availableFile != null) {
                if (AdapterHolder.getAdapter().isDebug()) {
                    EfixLog.logInfo("EfixWrapper", "tinker is running");
                } else if (!DelayLoadManager.getInstance().prepare(ctx, availableFile)) {
                    PatchRunningInfo.LOAD_MODE = 2;
                    EfixLoader.init(ctx);
                }
            }
        } catch (Throwable th) {
        }
        // sub-processes always hand the preload over to the main thread
        if (!inMainProcess) {
            try {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The posted preload runs after loadEfix returns, whether or not a marker was
                // found.
                mainHandler.post(() -> runLoad(ctx));
            } catch (Throwable th) {
            }
        }
        // Covers only this synchronous part, not the posted preload.
        PatchState.INSTANCE.startupCostTime = SystemClock.elapsedRealtime() - triggerTime;
        PatchRunningInfo.PATCH_VID = "exp_preload_dex_when_startup_71500";
    }

    private static void runLoad(Context ctx) {
        EfixLoader.submitPreload(ctx);
    }

    public static void trackStartup(final String occasion) {
        try {
            if (EfixUtils.isPatchActive() && !EfixLoaderManager.getInstance(NewBaseApplication.getContext()).isLoaded()) {
                final long startupCost = SystemClock.elapsedRealtime() - PatchRunningInfo.STARTUP_TRIGGER_TIME;
                // The cost is taken before posting, so handler queueing delay is not included in
                // it.
                ThreadExecutor.getHandler().post(() -> reportStartup(occasion, startupCost));
            }
        } catch (Throwable th) {
        }
    }

    private static void reportStartup(String occasion, long cost) {
        EfixLoader.onOccasion(occasion, cost);
    }
}
