/*
 * Implements MangoManager by running the preset startup and gating reads and updates on its
 * progress. init either takes a fast path, when a key in the mango KV store records that the
 * preset was done for the current app versionName, or runs MangoInitializerV2 on a pool thread
 * raised to foreground priority. Two separate gates exist: readyToRead with configReadyLatch holds
 * back get, getCurCv and getCurCVV, which block until init ends; initCode holds back clear,
 * explicitUpdate and onConfigVersion until it becomes ReadyToUpdate. finishInitPreset writes the
 * per-version key that hasInitPreset reads, so a new versionName makes the next init redo the
 * preset.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ReportGetValue;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.MangoManager;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.logic.MTrigger;
import com.valdanor.pinduoduo.arch.config.mango.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.config.mango.util.MLog;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MangoManagerImplV2 extends MangoManager {

    private static final String TAG = "Mango.MangoManagerImpl";

    /**
     * Counted down once in onReadyToRead; waitInit awaits it so readers block until init finishes.
     */
    private CountDownLatch configReadyLatch = new CountDownLatch(1);
    private volatile AtomicBoolean readyToRead = new AtomicBoolean(false);

    /**
     * Volatile because the pool thread and the provider callback write it while callers on other
     * threads read it to gate updates.
     */
    private volatile MangoInitializerV2.InitCode initCode = MangoInitializerV2.InitCode.Start;

    private final AppTools appTools = Foundation.instance().appTools();

    /**
     * Set only on the background path; on the fast path it stays null and getPresetCvv returns
     * null.
     */
    private String presetCvv = null;

    @Override
    protected void init() {
        final long start = SystemClock.elapsedRealtime();
        // Fast path: with versionName "6.2.0" the key is "KEY_INITIALIZER_DONE_FOR_6.2.0"; if it
        // holds "true", readers and updates are released at once. Integer.MIN_VALUE tells
        // onReadyToRead not to change the calling thread's priority.
        if (hasInitPreset()) {
            onReadyToRead(Integer.MIN_VALUE);
            onReadyToUpdate();
            Util.printStartupCost("mango_manager_init_success_code_" + initCode, start);
            return;
        }
        ThreadPool.getInstance().execute(ThreadBiz.BS, "ConfigManagerInit", new Runnable() {
            @Override
            public void run() {
                final long start = SystemClock.elapsedRealtime();
                // Saved so onReadyToRead can restore the pool thread's priority after the
                // foreground boost.
                int originPriority = Process.getThreadPriority(Process.myTid());
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                    MangoInitializerV2 initializer = new MangoInitializerV2();
                    initializer.init(new MangoInitializerV2.OnMangoInitListener() {
                        @Override
                        public void onInit(MangoInitializerV2.InitCode code) {
                            initCode = code;
                            if (code == MangoInitializerV2.InitCode.ReadyToUpdate) {
                                onReadyToUpdate();
                            }
                            Util.printStartupCost("mango_manager_init_success_code_" + code, start);
                        }
                    });
                    // Read after init returns; it is the cvv from the same preset meta used for
                    // saving.
                    presetCvv = initializer.getPresetCvv();
                    CoreCostMonitor.initCost(SystemClock.elapsedRealtime() - start);
                    Util.printStartupCost("on_config_ready", start);
                } catch (Throwable t) {
                    MLog.e("MangoManagerImpl init error: " + t.getMessage());
                    // Even after a failed init, initCode becomes ReadyToUpdate so manual updates
                    // and gateway versions are still processed.
                    onReadyToUpdate(); //still enable manual update
                    MReporter.report(ErrorCode.InitError.code, "init error: " + t.getMessage());
                } finally {
                    // In finally so blocked readers are released whether init succeeded or threw.
                    onReadyToRead(originPriority);
                }
            }
        });

    }

    /**
     * Sets the flag before the latch countdown, so once the latch reads zero the flag is already
     * true. Integer.MIN_VALUE is the sentinel for no priority restore.
     */
    private void onReadyToRead(int originPriority) {
        readyToRead.set(true);
        configReadyLatch.countDown();
        if (originPriority != Integer.MIN_VALUE) {
            Process.setThreadPriority(originPriority);
        }

        // The MMKV completeness check runs only in the main or long-link process.
        if (MUtils.isMainProcess() || MUtils.isLongLinkProcess()) {
            ConfigInMemoryProvider.get().checkMMKVConfigCompleteness();
        }
        Logger.i(TAG, "onReadyToRead");
    }

    private void onReadyToUpdate() {
        initCode = MangoInitializerV2.InitCode.ReadyToUpdate;
        Logger.i(TAG, "onReadyToUpdate");
    }

    @Override
    public boolean hasInitPreset() {
        String inited = "KEY_INITIALIZER_DONE_FOR_" + (appTools.versionName());
        // A missing key yields the default "false"; only the exact string "true" counts as done.
        return Objects.equals(Boolean.TRUE.toString(), Initializer.getMangoKv().get(inited, Boolean.FALSE.toString()));
    }

    @Override
    public Object getSaveFlagLock() {
        return ConfigInMemoryProvider.get().getSaveFlagLock();
    }

    @Override
    public void finishInitPreset() {
        String inited = "KEY_INITIALIZER_DONE_FOR_" + (appTools.versionName());
        // Writes only when not already marked, so repeat calls skip the KV write.
        if (!hasInitPreset())
            Initializer.getMangoKv().put(inited, Boolean.TRUE.toString());
    }

    @Override
    public String get(String key, String defValue) {
        // When the wait fails, the read is reported and the caller's default is returned.
        if (!waitInit()) {
            ReportGetValue.getReportGetConfigValue().report(key, defValue, true, false);
            return defValue;
        }
        return ConfigInMemoryProvider.get().get(key, defValue);
    }

    @Override
    public boolean clear() {
        if (initCode != MangoInitializerV2.InitCode.ReadyToUpdate) {
            Logger.i(TAG, "[clear] not inited, skip clear");
            return false;
        }
        // Short-circuit: the local file is cleared only if clearing the in-memory provider returns
        // true.
        return ConfigInMemoryProvider.get().clear()
                && LocalConfigFile.get().clear();
    }

    @Override
    public void explicitUpdate(String extra) {
        if (initCode != MangoInitializerV2.InitCode.ReadyToUpdate) {
            Logger.d(TAG, "[explicitUpdate] not inited, skip update");
            return;
        }
        MTrigger.get().checkUpdate(extra);
    }

    @Override
    public void onConfigVersion(String cv, boolean refresh) {
        // Before ReadyToUpdate, the incoming version is not processed but reported with its value
        // under remoteCV.
        if (initCode == MangoInitializerV2.InitCode.ReadyToUpdate) {
            long t = SystemClock.elapsedRealtime();
            MTrigger.get().processIncomingCv(cv, "gateway");
            CoreCostMonitor.get().gatewayCost(t);
        } else {
            Logger.d(TAG, "[onConfigVersion] Don't process this version %s due to Not finish init", cv);
            Map<String, String> params = new HashMap<>();
            params.put("remoteCV", cv);
            MReporter.report(ErrorCode.UpdateExceptionError.code, "not ready to update", params);
        }
    }

    @Override
    public String getCurCv() {
        if (!waitInit()) {
            return null;
        }
        String cv = LocalConfigFile.get().getLocalVersion().cv;
        // An empty stored cv is returned as null, the same as a failed wait.
        return !TextUtils.isEmpty(cv) ? cv : null;
    }

    @Override
    public String getCurCVV() {
        if (!waitInit()) {
            return null;
        }
        String cvv = LocalConfigFile.get().getLocalVersion().cvv;
        return !TextUtils.isEmpty(cvv) ? cvv : null;
    }

    @Override
    public String getPresetCvv() {
        // Both null and empty are reported as null.
        if (TextUtils.isEmpty(presetCvv)) {
            Logger.i(TAG, "preset cvv is empty");
            return null;
        }
        return this.presetCvv;
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return ConfigInMemoryProvider.get().getIsUpdatingDuringProcess();
    }

    /**
     * The latch wait is bounded to 10 seconds and returns true whether the latch opened or the
     * wait timed out; only an interrupt gives false.
     */
    private boolean waitInit() {
        if (!readyToRead.get()) {
            // Latch already open but flag still false: the flag is set so later calls skip the
            // latch.
            if (configReadyLatch.getCount() <= 0) {
                readyToRead.set(true);
                return true;
            }
            try {
                Logger.d(TAG, "start to wait for init.");
                configReadyLatch.await(10, TimeUnit.SECONDS);
                Logger.d(TAG, "finish wait for init.");
                return true;
            } catch (InterruptedException e) {
                Logger.i(TAG, "initLatch exception", e);
                MReporter.report(ErrorCode.WaitForInitFailure.code,
                        "wait for MangoManagerImpl#init fails. " + e.getMessage());
                return false;
            }
        }

        return true;
    }
}
