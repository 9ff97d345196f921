/*
 * Loads patches at startup. init runs checkAndLoad once, then schedules doLoad two seconds later.
 * In the main process doLoad turns on installing; in other processes it runs a post-load check.
 * onOccasion reacts to cold-start-finish events and calls init when a delayed patch exists, then
 * reports timings. PreloadTask checks per-build marker files and then either only registers the
 * broadcast or retries loading and fires the occasion itself.
 */
package com.android.efix.load;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixLog;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.startup.ExpHelper;

import java.io.File;

class EfixLoader {

  private static final String TAG = "Efix.LoadWrapper";

  /**
   * Set only after checkAndLoad returns, so if it throws, the next init call tries it again.
   */
  private static volatile boolean initialized = false;

  /**
   * Stays false while the main process waits for cold start to finish, so the load can be queued
   * later.
   */
  private static volatile boolean loadScheduled = false;

  static void init(final Context context) {
    if (context == null) {
      return;
    }

    // The class lock keeps threads calling at the same time from running checkAndLoad or
    // scheduling twice.
    synchronized (EfixLoader.class) {
      if (!initialized) {
        EfixLoaderManager.getInstance(context).checkAndLoad();
        initialized = true;
      }
      if (!loadScheduled) {
        // In the main process before cold start has finished, this skips scheduling doLoad, so a
        // later init call schedules it.
        if (!PatchRunningInfo.IS_PDD_INIT && EfixUtils.mainProcess) {
          return;
        }
        // doLoad runs on ThreadExecutor 2000 ms after this call, not inside init.
        ThreadExecutor.postDelayed(
            () -> doLoad(context), 2000L);
        loadScheduled = true;
      }
    }
  }

  private static void doLoad(Context context) {
    // Every Throwable is caught and logged, so a failed load never escapes into the executor.
    try {
      if (EfixUtils.mainProcess) {
        EfixPatchManager.getInstance(context).setInstallEnabled2(true);
      } else {
        StorageHelper storageHelper = new StorageHelper(context);
        LoadController controller = new LoadController(context, storageHelper);
        controller.checkAfterLoadForSubProcess();
      }
    } catch (Throwable e) {
      EfixLog.logErrorFormat(
          TAG, "efix exception %s", Log.getStackTraceString(e));
    }
  }

  static void onOccasion(String occasion, long triggerTime) {
    try {
      Logger2.info(TAG, "notify occasion: %s.", occasion);
      // This flag picks the trigger: when off, only cold_start_finish preloads; when on, only
      // v2_cold_start_finish does.
      boolean enable =
          ExpHelper.getExpFlag("exp_preload_dex_when_startup_71500", false);

      if ("cold_start_finish".equals(occasion)) {
        // Set before init runs, so init's main-process guard lets doLoad be scheduled.
        PatchRunningInfo.IS_PDD_INIT = true;

        if (!enable
            && DelayLoadManager.getInstance().hasPatch()
            && AbConfig.getBoolExp("exp_pre_load_when_mode_4_68500", true)) {
          Logger2.info(TAG, "call preload after app cold start finish");
          // Time since startup was triggered, for example 5000 minus 1200 gives 3800 ms.
          long startTime = SystemClock.elapsedRealtime() - PatchRunningInfo.STARTUP_TRIGGER_TIME;
          EfixLoader.init(PddActivityThread.getApplication());
          EfixUtils.reportPreloadDex("trigger_preload", triggerTime);
          EfixUtils.reportPreloadDex("start_preload", startTime);
        }

      } else if ("v2_cold_start_finish".equals(occasion) && enable) {
        if (DelayLoadManager.getInstance().hasPatch()) {
          Logger2.info(TAG, "call preload new occasion");
          long startTime = SystemClock.elapsedRealtime() - PatchRunningInfo.STARTUP_TRIGGER_TIME;
          EfixLoader.init(PddActivityThread.getApplication());
          EfixUtils.reportPreloadDex("trigger_preload", triggerTime);
          EfixUtils.reportPreloadDex("start_preload", startTime);
        }
      }

    } catch (Throwable e) {
      Logger2.logThrowable(TAG, e);
    }
  }

  public static void submitPreload(Context context) {
    try {
      // A failure to post is swallowed, so callers never see an exception.
      ThreadExecutor.post(new EfixLoader.PreloadTask(context));
    } catch (Throwable ignored) {
    }
  }

  public static class PreloadTask implements Runnable {
    private final Context context;

    PreloadTask(Context context) {
      this.context = context;
    }

    @Override
    public void run() {
      try {
        preloadOnColdStart();
      } catch (Throwable e) {
        Logger2.logThrowable(TAG, e);
      }
    }

    private void preloadOnColdStart() {
      EfixLog.init();
      // Marker names carry buildTimestamp, so markers written by another build never match. With
      // neither marker present, only the broadcast is registered.
      if (!new File(context.getFilesDir(), "efix_download/available_sub_p_" + AppBuildConfig.buildTimestamp)
          .exists()) {
        // The per-process marker is checked only when the shared sub-process marker is missing.
        String processTag = EfixUtils.getProcessTag(context);
        if (!new File(context.getFilesDir(), String.format("efix_download/available_specify_%s_%s", processTag, AppBuildConfig.buildTimestamp))
            .exists()) {
          EBroadcast.register(context);
          return;
        }
      }

      // Past the early return, the broadcast is registered only when this experiment is on.
      if (AbConfig.getBoolExp("ab_efix_sub_process_register_hotfix_75300", false)) {
        EBroadcast.register(context);
      }
      StorageHelper storageHelper = new StorageHelper(context);
      LoadController controller = new LoadController(context, storageHelper);
      controller.retryLoad();
      AbConfig.listenInstrumentOptimizeAb(false);
      // Fires cold_start_finish directly, which sets the init flag and may call init.
      EfixLoader.onOccasion("cold_start_finish", SystemClock.elapsedRealtime());
    }
  }
}
