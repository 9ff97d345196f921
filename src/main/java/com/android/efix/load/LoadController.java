/*
 * Runs the checks around patch loading and decides whether to keep, verify, blacklist or clear the
 * recorded patch version. init first syncs flag files and experiment listeners. It then starts a
 * load, runs the post-load checks, or, when no load mode is set, clears records if an experiment
 * value exists. checkAfterLoad reads the PatchState results and a failure counter in EfixMmkv to
 * choose between resetting the counter, blacklisting, clearing or starting the load. startLoad
 * chains safe-mode install handling, a check that the installed and available versions agree,
 * listener registration and a sampled md5 check.
 */
package com.android.efix.load;

import android.content.Context;
import android.text.TextUtils;

import com.android.efix.AdapterHolder;
import com.android.efix.EfixMmkv;
import com.android.efix.PatchProxy;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class LoadController {
    private final Context context;
    private final StorageHelper fileHelper;
    /**
     * Makes checkAfterLoad do its checks and reports once per instance.
     */
    private volatile boolean checkedAfterLoad;
    /**
     * Set by startLoad so a later call, for example from checkAfterLoad after init, returns
     * without repeating its work.
     */
    private volatile boolean loadTriggered;

    LoadController(Context context, StorageHelper fileHelper) {
        this.context = context;
        this.fileHelper = fileHelper;
    }

    public void init() {
        // Flag files are synced before the mode is checked, so they track their settings even when
        // loading is off.
        syncExceptionFlags();
        syncNewReflectFlag();
        registerAbListener();
        AbConfig.initInstrumentOptimizeAb();
        boolean hasPatch = DelayLoadManager.getInstance().hasPatch();
        boolean hasStartLoad = PatchRunningInfo.HAS_BEGIN_LOAD;
        boolean hasLoadMode = AbConfig.hasLoadMode();
        if (hasLoadMode) {
            reportCosts();
            // A patch is waiting and loading has not begun, so the load starts in mode 4 with the
            // recorded version; otherwise the finished or skipped load is judged.
            if (hasPatch && !hasStartLoad) {
                startLoad(4, PatchRunningInfo.LOAD_PATCH_VERSION);
                return;
            } else {
                boolean hasLoadFinish = PatchRunningInfo.HAS_LOAD_FINISH;
                checkAfterLoad(hasLoadFinish);
                return;
            }
        }
        boolean existAb = AbConfig.hasExpValue();
        Logger2.info("Efix.InitImpl", "hasTriggerLoad: %s, existAb: %s", Boolean.valueOf(hasStartLoad), Boolean.valueOf(existAb));
        // No load mode but a non-empty value, such as "0" or non-numeric text, clears any recorded
        // patch; with no value at all, nothing is touched.
        if ((hasStartLoad || hasPatch) && existAb) {
            Logger2.info("Efix.InitImpl", "delete files by ab");
            clearVersionRecord();
        }
        Logger2.info("Efix.InitImpl", "ab limit, not init");
    }

    private void syncNewReflectFlag() {
        // The file's presence mirrors the setting: it is created when enabled, deleted when
        // disabled, and left alone when already in step.
        File flagFile = new File(this.fileHelper.getEfixDir(), "new_reflect_invoke_flag");
        boolean enable = AdapterHolder.getPatchInfo().isNewReflectEnabled();
        Logger2.info("Efix.InitImpl", "enableNewReflectInvoke:%b", Boolean.valueOf(enable));
        if (enable) {
            if (!flagFile.exists()) {
                StorageHelper.createFileIfAbsent(flagFile);
                return;
            }
            return;
        }
        if (flagFile.exists()) {
            StorageHelper.deleteFile(flagFile);
        }
    }

    private void registerAbListener() {
        // A change re-runs syncNewReflectFlag, which reads the setting from the patch info rather
        // than from this key.
        AbTestManager.registerExpListener("ab_efix_new_reflect_invoke_7380", false, () -> onNewReflectAbChanged());
    }

    private void onNewReflectAbChanged() {
        Logger2.info("Efix.InitImpl", "AB_KEY_NEW_REFLECT_INVOKE key change");
        syncNewReflectFlag();
    }

    public void retryLoad() {
        // Uses the mode and version already recorded, and registers listeners without passing
        // through startLoad's loadTriggered guard.
        int mode = PatchRunningInfo.LOAD_MODE;
        long patchVersion = PatchRunningInfo.LOAD_PATCH_VERSION;
        reportCosts();
        registerModeListeners(mode, patchVersion);
    }

    public void checkAfterLoadForSubProcess() {
        Logger2.info("Efix.InitImpl", "checkAfterLoadForSubProcess in");
        long patchVersion = PatchRunningInfo.LOAD_PATCH_VERSION;
        // Uses the loader manager's mode, where checkAfterLoad uses PatchRunningInfo.LOAD_MODE.
        EfixUtils.reportLoadStats("cold_start_cost", EfixLoaderManager.getInstance(this.context).loadMode, patchVersion);
        // An unavailable patch is cleared and the md5 sample is skipped; no failure counting or
        // blacklisting happens on this path.
        if (PatchState.INSTANCE.patchUnavailable) {
            clearVersionRecord();
            reportEvent("patch_un_available", patchVersion);
            return;
        }
        checkPatchFile(patchVersion);
    }

    private void reportCosts() {
        // Each event is sent only when DelayLoadManager allows it; the values come from
        // PatchState, for example startupCostTime set at the end of EfixPreloader.loadEfix.
        if (DelayLoadManager.getInstance().shouldReportCost()) {
            Map<String, Long> props = new HashMap<>();
            props.put("cost_time", Long.valueOf(PatchState.INSTANCE.preMethodCostTime));
            EfixUtils.reportEventSampled(PatchState.INSTANCE.preMethodSuccess ? "pre_method_id_suc" : "pre_method_id_fail", PatchRunningInfo.LOAD_PATCH_VERSION, null, props);
        }
        if (DelayLoadManager.getInstance().shouldReportCost()) {
            Map<String, Long> props2 = new HashMap<>();
            props2.put("cost_time", Long.valueOf(PatchState.INSTANCE.startupCostTime));
            EfixUtils.reportEventSampled("startup_cost", PatchRunningInfo.LOAD_PATCH_VERSION, null, props2);
        }
    }

    /**
     * Synchronized together with checkedAfterLoad, so concurrent callers cannot both run the
     * checks.
     */
    public synchronized void checkAfterLoad(boolean hasLoadFinish) {
        if (this.checkedAfterLoad) {
            return;
        }
        Logger2.info("Efix.InitImpl", "checkAfterLoad hasLoadFinish: %s.", Boolean.valueOf(hasLoadFinish));
        // Marked before any work, so an early return or an exception below still prevents a second
        // run.
        this.checkedAfterLoad = true;
        long patchVersion = PatchRunningInfo.LOAD_PATCH_VERSION;
        if (hasLoadFinish) {
            EfixUtils.reportLoadStats("cold_start_cost", PatchRunningInfo.LOAD_MODE, patchVersion);
            // A null lastResult means no result was recorded and skips the counter; a true result
            // resets it to 0.
            if (PatchState.INSTANCE.lastResult != null && PatchState.INSTANCE.lastResult.booleanValue()) {
                EfixMmkv.getStore().putInt("load_failed_continuously_count", 0);
            } else if (PatchState.INSTANCE.lastResult != null) {
                if (PatchState.INSTANCE.failedVersion != null) {
                    EfixMmkv.getStore().putLong("last_load_failed_v", PatchState.INSTANCE.failedVersion.longValue());
                }
                // With the default limit of 2, three failing launches read the counter as 0, 1 and
                // 2 and store 1, 2 and 3. The third launch reads 2 >= 2 and blacklists or clears.
                int count = EfixMmkv.getStore().getInt("load_failed_continuously_count", 0);
                Logger2.error("Efix.InitImpl", "has load failed continuously, count: %s.", Integer.valueOf(count));
                EfixMmkv.getStore().putInt("load_failed_continuously_count", count + 1);
                if (count >= AbConfig.getIntExp("efix_load_failed_continuously_count", 2)) {
                    // Blacklisting needs this experiment to be on; otherwise the records are
                    // cleared. Either way, no load is started.
                    if (AbConfig.getBoolExp("ab_efix_enable_black_patch_75000", false)) {
                        blackPatchVersion("load_failed_black_patch", patchVersion);
                    } else {
                        Logger2.info("Efix.InitImpl", "load fail, call clear");
                        reportEvent("failed_continuously_clear_patch", patchVersion);
                        clearVersionRecord();
                    }
                    return;
                }
            }
            // Reached after a success, a null result, or a failure below the limit; the first
            // matching flag returns without starting a load.
            if (PatchState.INSTANCE.patchUnavailable) {
                clearVersionRecord();
                reportEvent("patch_un_available", 0L);
                return;
            } else if (PatchState.INSTANCE.watchDogHit) {
                if (AbConfig.getBoolExp("ab_efix_enable_black_patch_75000", false)) {
                    blackPatchVersion("watch_dog_black_patch", patchVersion);
                } else {
                    Logger2.info("Efix.InitImpl", "hit watchdog, call clear");
                    reportEvent("watch_dog_clear_patch", patchVersion);
                    clearVersionRecord();
                }
                return;
            } else if (PatchState.INSTANCE.failedVersion != null) {
                clearVersionRecord();
                // Reported under the failed version rather than the loaded one.
                reportEvent("load_fail_wrong_version", PatchState.INSTANCE.failedVersion.longValue());
                return;
            }
        } else {
            // Load not finished: an installed version that is neither blacklisted nor marked as
            // not applied by the main process is reset to 0 and reported. With no installed
            // version, the method falls through to startLoad.
            long installedVersion = EfixMmkv.getInstalledVersion();
            if (installedVersion > 0) {
                if (this.fileHelper.isBlacklisted(installedVersion)) {
                    Logger2.info("Efix.InitImpl", "patch %s hit black!", Long.valueOf(installedVersion));
                    return;
                } else if (EfixMmkv.isMainProcessNotApply(installedVersion)) {
                    Logger2.info("Efix.InitImpl", "not check %s, because main process not apply", Long.valueOf(installedVersion));
                    return;
                } else {
                    EfixMmkv.setInstalledVersion(0L);
                    reportEvent("patch_retry_available", installedVersion);
                    return;
                }
            }
        }
        // Reached only by a finished load with no problem flagged, or by an unfinished one with no
        // installed version.
        int mode = PatchRunningInfo.LOAD_MODE;
        startLoad(mode, patchVersion);
    }

    private void startLoad(int loadMode, long patchVersion) {
        if (this.loadTriggered) {
            return;
        }
        this.loadTriggered = true;
        // A pending safe-mode result may set the installed version, so it must run before
        // checkAvailableFileStatus compares versions.
        handleSafeModeInstall(patchVersion);
        checkAvailableFileStatus();
        registerModeListeners(loadMode, patchVersion);
        checkPatchFile(patchVersion);
    }

    private void checkPatchFile(long patchVersion) {
        File jarFile = this.fileHelper.getEfixJarFile(patchVersion);
        // only a small sample of launches verifies the patch md5
        if (jarFile.exists() && new Random().nextInt(1000) < 5) {
            File patchDir = jarFile.getParentFile();
            // A jar with no parent directory counts as invalid and clears the records.
            boolean valid = patchDir != null && this.fileHelper.checkMd5(patchDir);
            EfixUtils.reportEventWithTag("check_md5", patchVersion, "errMsg", String.valueOf(valid));
            if (!valid) {
                clearVersionRecord();
                reportEvent("check_md5_fail", patchVersion);
            }
        }
    }

    private void handleSafeModeInstall(long patchVersion) {
        String result = this.fileHelper.readSafeModeInstall();
        // With no recorded result, the result file is left in place.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        if ("suc".equals(result)) {
            EfixMmkv.setInstalledVersion(patchVersion);
            reportEvent("safe_mode_install_suc", patchVersion);
        } else {
            EfixUtils.reportEventNoSampleTagged("safe_mode_install_fail", patchVersion, "errMsg", result);
        }
        // Deleted after either outcome, so the same result is not handled again.
        this.fileHelper.deleteSafeModeInstallFile();
    }

    private void clearVersionRecord() {
        Logger2.info("Efix.InitImpl", "clearVersionRecord in");
        this.fileHelper.clearAvailable();
        this.fileHelper.clearSubAvailable();
        this.fileHelper.clearSpecifyAvailable();
        EfixMmkv.setInstalledVersion(0L);
    }

    private void checkAvailableFileStatus() {
        long installedVersion = EfixMmkv.getInstalledVersion();
        boolean exist = this.fileHelper.hasAvailablePatch();
        long patchVersion = PatchRunningInfo.LOAD_PATCH_VERSION;
        Logger2.info("Efix.InitImpl", "checkAvailableFileStatus: %s, %s, %s.", Long.valueOf(patchVersion), Long.valueOf(installedVersion), Boolean.valueOf(exist));
        // Consistent states return quietly: the same nonzero version installed and available with
        // a marker, or nothing anywhere.
        if (installedVersion > 0 && patchVersion == installedVersion && exist) {
            return;
        }
        if (installedVersion == 0 && patchVersion == 0 && !exist) {
            return;
        }
        // Marker and available version present but installed version lost: it is reported and
        // repaired, so available 12 with installed 0 sets installed to 12.
        if (exist && patchVersion > 0 && installedVersion == 0) {
            reportEvent("mmkv_crccheck_fail", patchVersion);
            EfixMmkv.setInstalledVersion(patchVersion);
        } else if (exist && installedVersion == 0 && patchVersion == 0) {
            reportEvent("version_file_mmkv_version_fail", 0L);
        } else {
            // Any other mix, such as installed 12 with available 13, is reported with both values
            // and left unchanged.
            Map<String, String> map = new HashMap<>();
            map.put("exist", String.valueOf(exist));
            map.put("availableVersion", String.valueOf(patchVersion));
            EfixUtils.reportEventMap("available_status_invalid", installedVersion, map);
        }
    }

    private void registerModeListeners(final int loadMode, final long patchVersion) {
        RemoteConfig.instance().registerExpKeyChangedListener(AdapterHolder.getPatchInfo().getAbKey(), false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                // Reacts only when the mode differs from the one the load started with. It clears
                // records when the new value gives mode 0, and otherwise only logs.
                if (loadMode == AbConfig.getLoadMode()) {
                    return;
                }
                Logger2.info("Efix.InitImpl", "mode change!");
                if (!AbConfig.hasLoadMode()) {
                    LoadController.this.clearVersionRecord();
                }
            }
        });
        // Per-version switch: version 12 uses ab_efix_disable_patch_v_12, which is checked now and
        // again on every change.
        final String key = "ab_efix_disable_patch_v_" + patchVersion;
        Logger2.info("Efix.InitImpl", "black if need, version: " + patchVersion);
        blackByAb(key, patchVersion);
        RemoteConfig.instance().registerExpKeyChangedListener(key, false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                LoadController.this.blackByAb(key, patchVersion);
            }
        });
    }

    private void syncExceptionFlags() {
        // Two independent flag files mirror patch-info settings, and each is created or deleted
        // only when out of step.
        File flagFile = new File(this.fileHelper.getEfixDir(), "report_patch_exception_flag");
        if (AdapterHolder.getPatchInfo().isPatchExceptionReportEnabled()) {
            if (!flagFile.exists()) {
                StorageHelper.createFileIfAbsent(flagFile);
            }
        } else if (flagFile.exists()) {
            StorageHelper.deleteFile(flagFile);
        }
        File optFile = new File(this.fileHelper.getEfixDir(), "efix_patch_catch_exception_opt_73600");
        if (!AdapterHolder.getPatchInfo().isCatchOptEnabled()) {
            if (optFile.exists()) {
                Logger2.info("Efix.InitImpl", "delete opt file");
                StorageHelper.deleteFile(optFile);
                return;
            }
            return;
        }
        if (!optFile.exists()) {
            Logger2.info("Efix.InitImpl", "create opt file");
            StorageHelper.createFileIfAbsent(optFile);
        }
    }

    private void blackByAb(String key, long patchVersion) {
        if (AbConfig.getBoolExp(key, false)) {
            Logger2.info("Efix.InitImpl", "black by ab: %s.", key);
            blackPatchVersion("ab_black", patchVersion);
        }
    }

    private void blackPatchVersion(String event, long patchVersion) {
        // A true per-version override such as ab_efix_not_black_patch_v_12 vetoes every
        // blacklisting path, including the watchdog and repeated-failure ones.
        String key = "ab_efix_not_black_patch_v_" + patchVersion;
        if (AbConfig.getBoolExp(key, false)) {
            return;
        }
        this.fileHelper.disablePatch(patchVersion);
        PatchProxy.setMode(0);
        reportEvent(event, patchVersion);
    }

    private void reportEvent(String event, long patchVersion) {
        EfixUtils.reportEvent(event, patchVersion);
    }
}
