/*
 * Loads a downloaded patch jar into its own class loader and turns it into an ApplyHelper, once at
 * startup through checkAndLoad or later for a newly installed version through tryLoadNewPatch and
 * preload. Each path runs findPatch, which locates the jar through StorageHelper, picks a class
 * loader by hotfixCount and instantiates the patch's info class in parseEfixInfo. The loadMode
 * field is shared state: mode 3 marks a preload and silences onApplyResult and reportEvent, while
 * the other modes publish the result to PatchState, ApplyHelper and PatchProxy. Each entry point
 * resets startTime, and the cost times written to PatchState are measured from it.
 */
package com.android.efix.load;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.AdapterHolder;
import com.android.efix.EfixLog;
import com.android.efix.IEfixInfo;
import com.android.efix.PatchProxy;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;

import java.io.File;

import xmg.mobilebase.kenit.loader.KenitMemClassLoader;

class EfixLoaderManager {
    private static final String TAG = "EfixLoaderManager";
    /**
     * volatile so the double-checked lock in getInstance does not hand out a partly built
     * instance.
     */
    private static volatile EfixLoaderManager instance;
    private final Context context;
    /**
     * Set only by a successful tryLoadNewPatch; the startup path in loadPatchOnStart leaves it
     * false.
     */
    private boolean loaded;
    /**
     * 0 until a load starts; loadPatchOnStart uses the configured mode (falling back to 2),
     * preload sets 3 and tryLoadNewPatch sets 4. The value stays in place after the call, so it
     * also governs later reportEvent calls.
     */
    int loadMode = 0;
    long startTime;
    long parseTime;
    private WatchDog watchdog;
    private String processName = "unknown";

    /**
     * Grows by one on each preload or tryLoadNewPatch call that finds a patch already active and
     * is never reset, so it counts reloads within this process.
     */
    private int hotfixCount = 0;
    final StorageHelper dirManager;

    private EfixLoaderManager(Context context) {
        this.context = context;
        this.dirManager = new StorageHelper(context);
    }


    /**
     * The context is used only by the call that creates the instance; arguments to later calls are
     * ignored.
     */
    public static EfixLoaderManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EfixLoaderManager.class) {
                if (instance == null) {
                    instance = new EfixLoaderManager(context);
                }
            }
        }
        return instance;
    }

    public void checkAndLoad() {
        startTime = SystemClock.elapsedRealtime();
        try {
            EfixLog.logInfo(TAG, "internal_v: " + AppBuildConfig.buildTimestamp);
            // In debug builds no patch is loaded, yet the finally block still stops the watchdog
            // and marks loading as finished.
            if (AdapterHolder.getAdapter().isDebug()) {
                EfixLog.logInfo(TAG, "tinker is running");
                return;
            }

            loadPatchOnStart();
        } catch (Throwable e) {
            reportError("check_load_exception");
            EfixLog.logInfoFormat(TAG, "checkAndLoad exception: %s, %s", e.getMessage(), Log.getStackTraceString(e));
        } finally {
            // Runs after success, the debug return and an exception alike, so the watchdog entered
            // in loadPatchOnStart is exited and HAS_LOAD_FINISH is set on every path.
            stopWatchdog();
            PatchState.INSTANCE.loadCostTime = SystemClock.elapsedRealtime() - startTime;

            PatchRunningInfo.HAS_LOAD_FINISH = true;
        }
    }

    /**
     * Only builds the loader and parses the info, in mode 3, so onApplyResult and reportEvent stay
     * silent. The result is not installed; the installer reads the method ids from it.
     */
    ApplyHelper preload(long version) {
        EfixLog.logInfo(TAG, "preload in.");
        startTime = SystemClock.elapsedRealtime();

        // Left at 3 after return, so reportEvent calls stay silent until another entry point
        // changes the mode.
        loadMode = 3;
        // Counted here too, so a preload followed by tryLoadNewPatch in the same process advances
        // hotfixCount twice, for example from 0 to 2 while a patch stays active.
        recordHotfixCount();
        ApplyHelper applyHelper = findPatch(version, hotfixCount);
        PatchState.INSTANCE.loadCostTime = SystemClock.elapsedRealtime() - startTime;
        EfixLog.logInfoFormat(TAG, "preload result: %s.", applyHelper != null);
        return applyHelper;
    }

    private void recordHotfixCount() {
        boolean hasPatchAlready = EfixUtils.isPatchActive();
        EfixLog.logInfoFormat(TAG, "has patch already: %s", hasPatchAlready);
        // Example: startup loaded a patch, so the first tryLoadNewPatch raises hotfixCount to 1
        // and findPatch builds a HotfixClassLoader1 instead of the plain loader; with no active
        // patch the count stays 0.
        if (hasPatchAlready) {
            EfixLog.logInfoFormat(TAG, "hotfixCount: %s", ++hotfixCount);
        }
    }

    /**
     * Returns true only when a loader was built and the info class parsed. On success it publishes
     * the ApplyHelper, notifies DelayLoadManager and, for a reload (hotfixCount above 0), hands
     * PatchProxy the new class loader before setting the mode.
     */
    boolean tryLoadNewPatch(long version) {
        if (AdapterHolder.getAdapter().isDebug()) {
            EfixLog.logInfo(TAG, "tinker is running");
            return false;
        }

        startTime = SystemClock.elapsedRealtime();
        processName = EfixUtils.getProcessTag(context);
        this.loadMode = 4;

        EfixReporter.startTime = startTime;
        EfixReporter.sample(5, loadMode, version);
        recordHotfixCount();
        ApplyHelper applyHelper = findPatch(version, hotfixCount);
        boolean result = applyHelper != null;
        if (result) {
            loaded = true;
            onApplyResult(applyHelper, version);
            DelayLoadManager.getInstance().onPatchApplied(applyHelper, version);
            if (hotfixCount > 0) {
                PatchProxy.setPatchClassLoader(applyHelper.getClassLoader());
            }
            PatchProxy.setMode(loadMode);
        }

        PatchState.INSTANCE.loadCostTime = SystemClock.elapsedRealtime() - startTime;
        return result;
    }

    public boolean isLoaded() {
        return loaded;
    }

    //--- private method ---
    private void loadPatchOnStart() {
        // Installed before the watchdog check and the load, so a crash during the load itself
        // reaches FastCrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new FastCrashHandler(context, this));
        processName = EfixUtils.getProcessTag(context);
        EfixReporter.startTime = startTime;
        // Only the main process uses the watchdog; when enter() refuses, loading is skipped and
        // HAS_BEGIN_LOAD stays false.
        if (EfixUtils.mainProcess) {
            watchdog = new WatchDog(dirManager, processName);
            if (!watchdog.enter()) {
                EfixLog.logError(TAG, "hit watchdog");
                return;
            }
        }
        PatchRunningInfo.HAS_BEGIN_LOAD = true;
        loadMode = PatchRunningInfo.LOAD_MODE;
        // Mode 4 depends on a delayed patch; without one, or with a mode of 0 or below, loading
        // falls back to mode 2 and the mismatch is reported, e.g. LOAD_MODE 4 with hasPatch()
        // false gives mode 2.
        if (loadMode == 4 && !DelayLoadManager.getInstance().hasPatch()) {
            reportError("delay_load_fail_downgrade_mode");
            loadMode = 2;
        }
        if (loadMode <= 0) {
            reportError("un_expect_mode");
            loadMode = 2;
        }
        long newVersion = PatchRunningInfo.LOAD_PATCH_VERSION;
        EfixReporter.sample(5, loadMode, newVersion);
        // Startup always passes hotfixCount 0, so the plain loader from createClassLoader is
        // built.
        ApplyHelper applyHelper = findPatch(newVersion, 0);
        // Called for a null result as well, so a failed load records its version.
        onApplyResult(applyHelper, newVersion);
        if (applyHelper != null) {
            PatchProxy.setMode(loadMode);
        }
    }

    /**
     * Returns null when the jar is missing or no class loader could be built; otherwise the result
     * of parseEfixInfo, which can also be null.
     */
    private ApplyHelper findPatch(long version, int hotfixCount) {
        reportEvent("start_search_patch");
        File efixJarFile = dirManager.getEfixJarFile(version);
        if (!efixJarFile.exists()) {
            reportError("not_found_patch");
            return null;
        }
        // From API 34 the platform rejects dynamically loaded code files that are still writable,
        // so the jar is made read-only before a loader opens it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (efixJarFile.canWrite()) {
                efixJarFile.setReadOnly();
            }
        }
        ClassLoader cl;
        if (hotfixCount > 0) {
            cl = createHotfixClassLoader(efixJarFile, hotfixCount);
        } else {
            cl = createClassLoader(efixJarFile);
        }
        if (cl == null) {
            return null;
        }
        return parseEfixInfo(cl);
    }

    /**
     * In preload mode this leaves PatchState and the global ApplyHelper untouched. On failure,
     * failedVersion receives the version number.
     */
    private void onApplyResult(ApplyHelper applyHelper, long version) {
        if(loadMode == 3){
            return;
        }
        PatchState.INSTANCE.lastResult = applyHelper != null;
        if (applyHelper != null) {
            ApplyHelper.setInstance(applyHelper);
            EfixUtils.setLoadedVersion(version);
            reportEvent("apply_suc");
        } else {
            reportEvent("apply_fail");
            PatchState.INSTANCE.failedVersion = version;
        }
    }

    /**
     * Returns null when loader construction throws, after marking the patch unavailable.
     */
    private ClassLoader createClassLoader(File efixJarFile) {
        ClassLoader patchClassLoader = null;
        try {
            final String os;
            // Up to API 26 the optimized dex goes into an "odex" directory beside the jar; above
            // that a null directory is passed.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                File odexDir = new File(efixJarFile.getParentFile(), "odex");
                if (!odexDir.exists()) {
                    odexDir.mkdir();
                }
                os = odexDir.getAbsolutePath();
            } else {
                os = null;
            }
            long start = SystemClock.elapsedRealtime();
            // On API 26 to 28 the in-memory loader is tried first; an Exception from it falls back
            // to PatchClassLoader, while an Error reaches the outer catch and yields null.
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                try {
                    patchClassLoader = new KenitMemClassLoader(efixJarFile.getAbsolutePath(), null, EfixLoaderManager.class.getClassLoader());
                } catch (Exception e) {
                    EfixReporter.reportEventTagged("new_mem_class_loader_exception", "errMsg", e.getMessage(), 0);
                    patchClassLoader = new PatchClassLoader(efixJarFile.getAbsolutePath(), os, null,
                            EfixLoaderManager.class.getClassLoader());
                }
            } else {
                patchClassLoader = new PatchClassLoader(efixJarFile.getAbsolutePath(), os, null,
                        EfixLoaderManager.class.getClassLoader());
            }
            PatchState.INSTANCE.classLoaderCostTime = SystemClock.elapsedRealtime() - start;
        } catch (Throwable e) {
            EfixLog.logInfoFormat(TAG, "patch exception!, e: %s, %s", e.getMessage(),
                    Log.getStackTraceString(e));
            EfixReporter.reportEventNoSampleTagged("load_jar_fail", "errMsg", e.getMessage(), 0);
            PatchState.INSTANCE.patchUnavailable = true;
        }
        return patchClassLoader;
    }

    /**
     * Loads the fixed class com.epatch.EfixInfo from the patch loader and creates it with its
     * no-arg constructor; any Throwable, such as a missing class or a failed cast to IEfixInfo,
     * marks the patch unavailable and returns null.
     */
    private ApplyHelper parseEfixInfo(ClassLoader patchClassLoader) {
        try {
            EfixLog.logInfo(TAG, "begin parse efix info");
            long start = SystemClock.elapsedRealtime();
            Class<?> infoClass = patchClassLoader.loadClass("com.epatch.EfixInfo");
            IEfixInfo efixInfo = (IEfixInfo) infoClass.newInstance();
            // parseTime keeps the absolute timestamp, not the duration.
            parseTime = SystemClock.elapsedRealtime();
            PatchState.INSTANCE.parseInfoCostTime = parseTime - start;
            reportEvent("parse_efix_info_suc");

            return ApplyHelper.create(efixInfo, patchClassLoader);
        } catch (Throwable e) {
            EfixLog.logInfoFormat(TAG, "parse patch info exception!, e: %s, %s.", e.getMessage(),
                    Log.getStackTraceString(e));
            EfixReporter.reportEventNoSampleTagged("parse_efix_info_fail", "errMsg", e.getMessage(), 0);
            PatchState.INSTANCE.patchUnavailable = true;
            return null;
        }
    }

    /**
     * Picks a loader class by reload count: counts 1 to 6 each map to their own class, and any
     * other count, such as 7, uses PatchClassLoader. The odex directory rule matches
     * createClassLoader.
     */
    private ClassLoader createHotfixClassLoader(File efixJarFile, final int hotfixCount) {
        try {
            EfixLog.logInfoFormat(TAG, "use new ClassLoader load new patch，hotfix count: %s", hotfixCount);
            final String dexOutputDir;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                File odexDir = new File(efixJarFile.getParentFile(), "odex");
                if (!odexDir.exists()) {
                    odexDir.mkdir();
                }
                dexOutputDir = odexDir.getAbsolutePath();
            } else {
                dexOutputDir = null;
            }

            if (hotfixCount == 1) {
                return new HotfixClassLoader1(efixJarFile.getAbsolutePath(), dexOutputDir, null, EfixLoaderManager.class.getClassLoader());
            } else if (hotfixCount == 2) {
                return new PatchDexClassLoader(efixJarFile.getAbsolutePath(), dexOutputDir, null,
                        EfixLoaderManager.class.getClassLoader());
            } else if (hotfixCount == 3) {
                return new FallbackDexClassLoader(efixJarFile.getAbsolutePath(), dexOutputDir, null,
                        EfixLoaderManager.class.getClassLoader());
            } else if (hotfixCount == 4) {
                return new HotfixClassLoader4(efixJarFile.getAbsolutePath(), dexOutputDir, null,
                        EfixLoaderManager.class.getClassLoader());
            } else if (hotfixCount == 5) {
                return new HotfixClassLoader5(efixJarFile.getAbsolutePath(), dexOutputDir, null,
                        EfixLoaderManager.class.getClassLoader());
            } else if (hotfixCount == 6) {
                return new HotfixClassLoader6(efixJarFile.getAbsolutePath(), dexOutputDir, null,
                        EfixLoaderManager.class.getClassLoader());
            } else {
                return new PatchClassLoader(efixJarFile.getAbsolutePath(), dexOutputDir, null,
                        EfixLoaderManager.class.getClassLoader());
            }
        } catch (Throwable e) {
            EfixLog.logInfoFormat(TAG, "patch exception!, e: %s, %s", e.getMessage(),
                    Log.getStackTraceString(e));
            EfixReporter.reportEventNoSampleTagged("hotfix_load_jar_fail", "errMsg", e.getMessage(), 0);
            PatchState.INSTANCE.patchUnavailable = true;
            return null;
        }
    }

    /**
     * Suppressed only while loadMode is 3, so preload's own events are logged but not sent.
     */
    void reportEvent(String eventCode){
        if (loadMode == 3) {
            EfixLog.logInfoFormat(TAG, "preload not report event: %s.", eventCode);
            return;
        }
        EfixReporter.reportEvent(eventCode);
    }

    /**
     * Errors are sent even in preload mode, so a missing jar during preload still reports
     * not_found_patch.
     */
    void reportError(String errorCode){
        EfixReporter.reportEventNoSample(errorCode);
    }

    /**
     * Does nothing when no watchdog was created, as in secondary processes or when checkAndLoad
     * returned early in a debug build.
     */
    void stopWatchdog() {
        if (watchdog != null) {
            watchdog.exit();
        }
    }
}
