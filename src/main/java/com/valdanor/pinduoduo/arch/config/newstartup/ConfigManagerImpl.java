/*
 * Gates config reads and updates behind a two-stage startup. If this app version's done flag is
 * already stored, resetCvv marks both stages at once. Otherwise it runs ConfigInitializerV2 on an
 * IO thread, storing each reported state code and the backup cvv. Readers (getCvv, getCurCv,
 * getCurCVV) go through waitForInit, which blocks on a one-count latch that markReadyToRead
 * releases. Writers (saveCvv, saveCvvState, isReady) act only once initCode equals ReadyToUpdate.
 * flushCvv stores the done flag, so later resetCvv calls take the fast path.
 */
package com.valdanor.pinduoduo.arch.config.newstartup;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.CvvManager;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.config.internal.report.GetValueReporter;
import com.valdanor.pinduoduo.arch.config.logic.MTrigger;
import com.valdanor.pinduoduo.arch.config.provider.ConfigProvider;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigStoreImpl;
import com.valdanor.pinduoduo.arch.config.util.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigManagerImpl extends CvvManager {
    private static final String TAG = "PinRC.ConfigManagerImplV2";

    /**
     * 用于等待Init完成
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Set together with the latch release, so waitForInit can return at once without looking at
     * the latch.
     */
    private volatile AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Written by the IO init thread and read on callers' threads before any update or clear.
     * Volatile so each read sees the latest code.
     */
    private volatile ConfigInitializerV2.InitCode initCode = ConfigInitializerV2.InitCode.Start;

    private final AppTools appTools = Foundation.instance().appTools();

    /**
     * Assigned only after the initializer's init returns on the IO thread. Until then it is null,
     * and getBackupCvv returns null.
     */
    private String backupCvv = null;

    @Override
    protected void resetCvv() {
        final long start = SystemClock.elapsedRealtime();
        // Fast path with no background work. markReadyToUpdate runs first and sets initCode, so
        // the logged key is "manager_init_success_code_ReadyToUpdate" even though initCode started
        // as Start.
        if (isCvvChanged()) {
            markReadyToRead();
            markReadyToUpdate();
            RemoteConfigUtil.logStartupCost("manager_init_success_code_" + initCode, start);
            return;
        }
        // Slow path: the method returns before init finishes. Readers wait in waitForInit until
        // the finally block below releases them.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "ConfigManagerInit", new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                try {
                    ConfigInitializerV2 initializerV2 = new ConfigInitializerV2();
                    initializerV2.init(new ConfigInitializerV2.InitCallback() {
                        @Override
                        public void onState(ConfigInitializerV2.InitCode code) {
                            // Every state code is recorded. Only ReadyToUpdate also calls
                            // markReadyToUpdate, which stores the same value again and logs.
                            // Reading is not released here, only after init returns.
                            ConfigManagerImpl.this.initCode = code;
                            if (code == ConfigInitializerV2.InitCode.ReadyToUpdate) {
                                markReadyToUpdate();
                            }
                            RemoteConfigUtil.logStartupCost("manager_init_success_code_" + code, start);
                        }
                    });
                    // Read after init returns, so getBackupCvv sees it only once this IO task gets
                    // this far.
                    ConfigManagerImpl.this.backupCvv = initializerV2.getBackupCvv();
                    CoreCostMonitor.setSdkInitCost(SystemClock.elapsedRealtime() - start);
                    RemoteConfigUtil.logStartupCost("on_config_ready", start);
                } catch (Throwable throwable) {
                    Logger2.error(TAG, "ConfigManagerImpl init error: " + SafeCollections.stackTraceOf(throwable));
                    // On any failure, updates are still allowed, so later saveCvv and saveCvvState
                    // calls are not turned away as "not inited".
                    markReadyToUpdate();
                    MReporter.report(ErrorCode.InitError.code, "init error: " + SafeCollections.stackTraceOf(throwable));
                } finally {
                    // Readers are released whether init finished or threw, so a failed init leaves
                    // no reader blocked on the latch.
                    markReadyToRead();
                }
            }
        });
    }

    /**
     * 标记可以读取，但是还不能更新 等待磁盘读取/初始化方法返回
     */
    private void markReadyToRead() {
        initialized.set(true);
        initLatch.countDown();
        // The provider cache is refreshed only in the processes that MUtils.isMainProcess or
        // MUtils.isTitanProcess accept. Other processes just get the latch released.
        if (MUtils.isMainProcess() || MUtils.isTitanProcess()) {
            ConfigProvider.get().refresh();
        }
        Logger2.info(TAG, "onReadyToRead");
    }

    /**
     * 标记可以更新
     */
    private void markReadyToUpdate() {
        // Overwrites whatever code the initializer last reported.
        initCode = ConfigInitializerV2.InitCode.ReadyToUpdate;
        Logger2.info(TAG, "onReadyToUpdate");
    }

    @Override
    public boolean isCvvChanged() {
        // The key includes the app version name. A new version name gives a new key, which reads
        // as the default "false" until flushCvv stores "true".
        String cvvChanged = "KEY_INITIALIZER_DONE_FOR_" + appTools.versionName();
        // Only the exact string "true" counts as set. Any other stored value reads as not done.
        return Objects.equals(Boolean.TRUE.toString(), Initializer.getMyMMKV().get(cvvChanged, Boolean.FALSE.toString()));
    }

    @Override
    public Object getSaveFlagLock() {
        return ConfigProvider.get().getSaveFlagLock();
    }

    @Override
    public void flushCvv() {
        String incomingKey = "KEY_INITIALIZER_DONE_FOR_" + appTools.versionName();
        // Writes only when the flag is not yet set, which avoids a redundant put.
        if (!isCvvChanged()) {
            Initializer.getMyMMKV().put(incomingKey, Boolean.TRUE.toString());
        }
    }

    /**
     * 获取Config
     */
    @Override
    public String getCvv(String key, String defaultValue) {
        // Reached only when the wait was interrupted. The lookup is still reported, with a null
        // value, and the caller's default is returned without touching the provider.
        if (!waitForInit()) {
            GetValueReporter.getReportGetConfigValue().reportGetConfig(key, null, defaultValue, null);
            return defaultValue;
        }
        return ConfigProvider.get().get(key, defaultValue);
    }

    /**
     * 清除配置缓存与本地文件，均成功则返回true
     */
    @Override
    public boolean isReady() {
        // Clears nothing until updates are allowed. After that, && short-circuits, so the local
        // store is cleared only if the provider cache clear returned true.
        if (initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            Logger2.info(TAG, "[clear] not inited, skip clear");
            return false;
        }
        return ConfigProvider.get().clear()
                && LocalConfigStoreImpl.get().clear();
    }

    @Override
    public void saveCvv(String cvv) {
        // Before ReadyToUpdate the explicit cvv is dropped with only a debug log. Nothing is
        // queued for later.
        if (initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            Logger2.debug(TAG, "[explicitUpdate] not inited, skip update");
            return;
        }
        // 显式请求更新
        MTrigger.get().checkUpdate(cvv);
    }

    /**
     * 初始化完成后，处理服务端返回的配置版本
     *
     * @param cvv 服务端返回的配置版本
     */
    @Override
    public void saveCvvState(String cvv, boolean source) {
        // Unlike saveCvv, a version that arrives too early is reported as UpdateExceptionError,
        // with the remote value under "remoteCV", and then dropped.
        if (initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            Logger2.debug(TAG, "[onConfigVersion] Don't process this version %s due to Not finish init", cvv);
            HashMap<String, String> extra = new HashMap<>();
            SafeCollections.put(extra, "remoteCV", cvv);
            MReporter.reportError(ErrorCode.UpdateExceptionError.code, "not ready to update", extra);
            return;
        }
        long start = SystemClock.elapsedRealtime();

        // 以 gateway 来源更新RC
        MTrigger.get().processCvDefault(cvv, "gateway");

        CoreCostMonitor.get().reportGatewayCost(start);
    }

    @Override
    public String getCurCv() {
        // Returns null on an interrupted wait, and also when the stored cv is empty, so callers
        // need only a null check.
        if (!waitForInit()) {
            return null;
        }
        String cv = LocalConfigStoreImpl.get().getLocalVersion().cv;
        return TextUtils.isEmpty(cv) ? null : cv;
    }

    @Override
    public String getCurCVV() {
        if (!waitForInit()) {
            return null;
        }
        String curCV = LocalConfigStoreImpl.get().getLocalVersion().cvv;
        return !TextUtils.isEmpty(curCV) ? curCV : null;
    }

    @Override
    public String getBackupCvv() {
        // Empty and null are both returned as null.
        if (TextUtils.isEmpty(backupCvv)) {
            Logger2.info(TAG, "backup cvv is empty");
            return null;
        }
        return backupCvv;
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return ConfigProvider.get().getIsUpdatingDuringProcess();
    }

    /**
     * Returns false only if the wait is interrupted. If the flag is still false but the latch has
     * already reached zero, the flag is set here so later calls skip the latch. Otherwise it waits
     * at most ten seconds and returns true whether the latch was released or the time ran out.
     */
    private boolean waitForInit() {
        if (!initialized.get()) {
            if (initLatch.getCount() <= 0) {
                initialized.set(true);
                return true;
            } else {
                try {
                    Logger2.debug(TAG, "start to wait for init.");
                    initLatch.await(10, TimeUnit.SECONDS);
                    Logger2.debug(TAG, "finish wait for init.");
                    return true;
                } catch (InterruptedException e) {
                    Logger2.error(TAG, "initLatch exception", e);
                    MReporter.report(ErrorCode.WaitForInitFailure.code, "wait for ConfigManagerImpl#init fails. " + e.getMessage());
                }
                return false;
            }
        }
        return true;
    }
}
