/*
 * Runs MangoInitializer on a background IO thread and makes config reads wait for it. init posts
 * the work, and its finally block sets the init flag and releases a one-shot latch whether
 * initialization succeeded or threw. get, clear, explicitUpdate and getCurCv block in waitInit
 * until then, while onConfigVersion drops incoming versions instead of waiting.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.config.internal.util.BaseComponentLoggerUtil;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.logic.MTrigger;
import com.valdanor.pinduoduo.arch.config.mango.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.config.mango.util.MLog;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.Loggers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class MangoManagerImpl extends MangoManager {

    private static final String TAG = "Mango.MangoManagerImpl";
    private Loggers.TagLogger logger = BaseComponentLoggerUtil.getLogger(TAG);

    /**
     * Count of one, released by the init task and awaited in waitInit.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);
    private volatile AtomicBoolean init = new AtomicBoolean(false);

    @Override
    protected void init() {
        ((ThreadPoolExecutor) Foundation.instance().resourceSupplier().io().get()).execute(new Runnable() {
            @Override
            public void run() {
                // Android (nice) priority, so it can be restored with setThreadPriority
                int processPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
                // Priority is raised to foreground for the startup work and restored in finally,
                // because the pool thread is reused by other tasks.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                try {
                    final long startInitTime = SystemClock.elapsedRealtime();
                    // A repeated init run hits this throw, which is caught and logged; the finally
                    // block still runs and leaves the flag and latch set.
                    if (init.get()) {
                        throw new Exception("already inited");
                    }
                    // Choose local config or preset config
                    new MangoInitializer().init();
                    final long startUpTotalCost = SystemClock.elapsedRealtime() - startInitTime;
                    CoreCostMonitor.initCost(startUpTotalCost);
                } catch (Throwable e) {
                    MLog.e("MangoManagerImpl init error: " + e.getMessage());
                } finally {
                    // The flag is set and the latch counted down even on failure, so callers never
                    // block forever; after a failed init they read whatever the in-memory provider
                    // holds.
                    init.set(true);
                    initLatch.countDown();
                    android.os.Process.setThreadPriority(processPriority);
                }
            }
        });
    }

    @Override
    public String get(String key, String defaultValue) {
        boolean shouldWait = waitInit();
        if (!shouldWait) {
            // An interrupted wait makes get fall back to the caller's default; clear,
            // explicitUpdate and getCurCv likewise return false, do nothing, or return null.
            return defaultValue;
        }
        return ConfigInMemoryProvider.get().get(key, defaultValue);
    }

    @Override
    public boolean clear() {
        boolean shouldWait = waitInit();
        if (!shouldWait) {
            return false;
        }
        boolean success = ConfigInMemoryProvider.get().clear();
        // The && short-circuit leaves the disk file untouched when clearing memory fails.
        success = success && LocalConfigFile.get().clear();
        return success;
    }

    @Override
    public void explicitUpdate() {
        final boolean shouldWait = waitInit();
        if (!shouldWait) {
            return;
        }
        MTrigger.get().checkUpdate();
    }

    @Override
    public void onConfigVersion(String cv) {
        if (!init.get()) {
            logger.d("[onConfigVersion] Don't process this version %s due to Not finish init", cv);
            return;
        }
        MTrigger.get().processIncomingCv(cv);
    }

    @Override
    public String getCurCv() {
        final boolean needWait = waitInit();
        if (!needWait) {
            return null;
        }
        String curCv = LocalConfigFile.get().getLocalVersion().cv;
        // An empty stored cv is reported as null, the same result as a failed wait.
        if (TextUtils.isEmpty(curCv)) {
            curCv = null;
        }
        return curCv;
    }

    private boolean waitInit() {
        if (!init.get()) {
            // A latch already at zero means init has finished but the flag was read before it was
            // set, so the flag is set here and the next call skips the wait.
            if (initLatch.getCount() <= 0) {
                init.set(true);
                return true;
            }
            try {
                logger.d("start to wait for init.");
                // An interrupted wait is reported to MReporter with WaitForInitFailure and turns
                // into false.
                initLatch.await();
                logger.d("finish wait for init.");
            } catch (InterruptedException e) {
                logger.e("initLatch exception", e);
                MReporter.report(ErrorCode.WaitForInitFailure.code, "wait for MangoManagerImpl#init fails. " + e.getMessage());
                return false;
            }
        }
        return true;
    }


}
