/*
 * Serves remote configuration values from an in-memory map of FullValue entries, backed by a
 * persistent key-value store that it keeps in step with new config payloads. init and replace
 * parse a byte payload into the map: init saves it to the store on a background task, while
 * replace saves on the calling thread. get reads the map first and then the store, and falls back
 * to the local config file when the store is flagged as erroring. saveToKv removes stale keys,
 * writes changed values and judges success by comparing the store's key count with the payload
 * size, recording the outcome under save_config_status in the shared mango store. A failed save is
 * retried once or marked failed, a later success is broadcast to the app's other processes, and
 * checkMMKVConfigCompleteness re-saves the local file at startup when the last status was not
 * success and the store holds fewer keys than the file.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ReportGetValue;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessLockInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.mango.IMangoMmkv;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.MangoManager;
import com.valdanor.pinduoduo.arch.config.mango.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.mango.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.provider.IConfigProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.GrayUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.MLog;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigKvMap implements IConfigProvider {
    private static final String TAG = "Mango.ConfigKvMap";

    private static final String MMKV_MANGO_CONFIG_KV = "mango-config-kv";

    /**
     * Values written to save_config_status: START just before any write, SUCCESS when the key
     * counts match, FAILED after a failed save; checkMMKVConfigCompleteness treats a missing
     * status as SUCCESS.
     */
    private static final String SAVE_STATUS_START = "0";
    private static final String SAVE_STATUS_SUCCESS = "1";
    private static final String SAVE_STATUS_FAILED = "-1";

    /**
     * Replaced as a whole map under the mHasInitCache monitor by init, replace, loadFileData and
     * the completeness check; reads also add parsed store values to it, and clearDataResetFlag and
     * configUpdated empty it, so it can hold preset and stored entries side by side.
     */
    private ConcurrentHashMap<String, FullValue> cacheNew = new ConcurrentHashMap<>();
    /**
     * Created during construction; saveToKv and the completeness check use it directly, so writes
     * never wait on the latch the way getKv reads can.
     */
    private final IMangoMmkv kvInstance = (IMangoMmkv) RemoteConfig.getRcProvider().createKv(MMKV_MANGO_CONFIG_KV, true).get();
    /**
     * Both this supplier and the one set in asyncNewSaveToKv return kvInstance; reads reach it
     * through getKv, which adds the latch wait.
     */
    private Supplier<IMangoMmkv> kvNew = () -> kvInstance;

    /**
     * Last updateConfigTime value this process saw in the shared mango store; getNewFromKvMap
     * compares it with the current value to detect an update made by another process.
     */
    private String lastUpdateConfigTime = Initializer.getMangoKv().get("updateConfigTime", "");
    /**
     * Guards the compare-and-update of lastUpdateConfigTime and isCurrentProcessUpdate.
     */
    private final Object updateConfigTimeObj = new Object();

    private final Object loadLocalFileObj = new Object();
    /**
     * Set true when the background init save starts and through setCacheUpdateStatus; a cold-start
     * check save that finds it true returns early with a report instead of writing.
     */
    private AtomicBoolean hasUpdateSuccess = new AtomicBoolean(false);
    /**
     * True once loadFileData has run since the last reset, whether or not the file held data; the
     * object also serves as the monitor for loading, and setSaveFailed and setLoadStatus reset it
     * so the next erroring read reloads the file.
     */
    private final AtomicBoolean hasLoad = new AtomicBoolean(false);
    /**
     * Set when a save ends failed; cleared by a successful save in this process or by the success
     * broadcast from another process.
     */
    private boolean hasFailed = false;
    /**
     * Set only after the receiver registers without throwing, so a failed registration is
     * attempted again on the next save failure.
     */
    private boolean hasRegistered = false;

    /**
     * Set by replace so the next updateConfigTime check in getNewFromKvMap does not clear the
     * cache for this process's own update; that check consumes it.
     */
    private boolean isCurrentProcessUpdate = false;

    /**
     * True from the start of each save; retrySave sets it back to false when the save ended failed
     * and RemoteConfig.getMigrateStatus(2) is false.
     */
    private boolean mIsSavedConfig = false;

    /**
     * Both flags start true so reads never block before any rebuild; a rebuild sets its flag
     * false, and readers that see false go through the monitor (cache) or wait on the latch
     * (store).
     */
    private final AtomicBoolean mHasInitCache = new AtomicBoolean(true);
    private final AtomicBoolean mHasInitKv = new AtomicBoolean(true);
    /**
     * Counted down once, after the first background init save; later awaits return at once, and if
     * no background save was ever started mHasInitKv stays true so getKv never waits.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Result of the last loadFileData, passed into read records while the store is flagged as
     * erroring.
     */
    private boolean isLoadSuccess;

    /**
     * Parses the payload on a BS pool task while holding the mHasInitCache monitor, with the flag
     * set false beforehand so getCache callers go through the monitor instead of the fast path.
     * Every parsed entry is marked preset. A full payload goes to asyncNewSaveToKv, which calls
     * the listener after the store is written, or at once when this process may not save; for a
     * partial payload the listener fires at once and nothing is stored. The parsed map then
     * becomes the cache.
     */
    @Override
    public void init(byte[] configData, boolean isPartPreset, OnConfigInitListener listener) {
        Util.printStartupCost("start_init_config_map_by_bytes", -1);
        synchronized (mHasInitCache) {
            Logger.i(TAG, " init start");

            mHasInitCache.set(false);

            ThreadPool.getInstance().runTask(ThreadBiz.BS, "initCache", new Runnable() {
                @Override
                public void run() {
                    synchronized (mHasInitCache) {
                        long startParseJsonDur = SystemClock.elapsedRealtime();

                        Util.printStartupCost("start_parse_json", -1);

                        // Parsed into a ConcurrentHashMap so it can be published as cacheNew
                        // directly.
                        final ConcurrentHashMap<String, FullValue> configMap = MUtils.toConcurrentMap(configData);

                        for (Map.Entry<String, FullValue> entry : configMap.entrySet()) {
                            // Marks these entries preset; get reports this flag for values that
                            // come from this map.
                            entry.getValue().setPreset(true);
                        }

                        Util.printStartupCost("finish_parse_json", startParseJsonDur);

                        Logger.i(TAG, "init isPartPreset: " + isPartPreset);

                        if (!isPartPreset) {
                            asyncNewSaveToKv(configMap, listener);
                        } else {
                            listener.onInit();
                        }

                        cacheNew = configMap;

                        mHasInitCache.set(true);
                    }
                }
            });
        }
    }

    /**
     * Only processes allowed by ableToSaveLocal write the store. The save runs on another BS task
     * holding the mHasInitKv monitor with the flag false, so getKv readers wait on the latch until
     * the write finishes, at most 5 seconds on the main thread. The listener is posted as its own
     * task and skipped when null.
     */
    private void asyncNewSaveToKv(final Map<String, FullValue> configMap, OnConfigInitListener listener) {
        if (ableToSaveLocal()) {
            synchronized (mHasInitKv) {
                mHasInitKv.set(false);
                ThreadPool.getInstance().runTask(ThreadBiz.BS, "asyncSaveToKv", new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mHasInitKv) {
                            final long startMmkvDur = SystemClock.elapsedRealtime();

                            // Marked before saving, so a cold-start check save that runs after
                            // this point skips writing and only reports.
                            hasUpdateSuccess.compareAndSet(false, true);

                            // saveToKv is synchronized on this instance, so this write queues
                            // behind any save from replace or the completeness check.
                            saveToKv(configMap, false, false);
                            ThreadPool.getInstance().postTask(ThreadBiz.BS, "asyncNewSaveToKv", new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onInit();
                                    }
                                }
                            });
                            Util.printStartupCost("save_to_mmkv", startMmkvDur);

                            kvNew = () -> kvInstance;
                            // Released before the flag flips to true, so getKv callers already
                            // waiting return once the store is written.
                            latch.countDown();

                            mHasInitKv.set(true);
                        }
                    }
                });
            }
        } else {
            listener.onInit();
        }
    }

    /**
     * Writes configMap into the store and judges the outcome by key count. It is synchronized on
     * this instance, and a failed first attempt re-enters it through retrySave. For example, a
     * 500-entry payload succeeds only if the store holds exactly 500 keys after stale keys are
     * removed and changed values are written; with 498 it takes the failure path.
     */
    private synchronized void saveToKv(Map<String, FullValue> configMap, boolean isRetry, boolean isColdStartCheck) {
        // A null or empty payload empties the store and returns with no status write, report or
        // lock.
        if (configMap == null || configMap.size() <= 0) {
            kvInstance.clear();
            return;
        }

        // A cold-start check after a successful update in this process skips the write and reports
        // that no save was needed.
        if (hasUpdateSuccess.get() && isColdStartCheck) {
            Logger.i(TAG, "saveToKv cold start has update success");
            coldStartCheckNoUpdateReport(false);
            return;
        }

        synchronized (mSaveConfigLock) {
            mIsSavedConfig = true;
        }

        Pair<FileChannel, FileLock> fileLockPair = null;
        // The process lock is taken only when the switch is on and this is not a cold-start check;
        // checkMMKVConfigCompleteness takes its own lock before calling here.
        final boolean isOpenProcessLock = ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch();
        if (isOpenProcessLock && !isColdStartCheck) {
            fileLockPair = ProcessLockInfoUtil.createProcessLock("save_config_to_mmkv");
        }

        // START is recorded before the first write, so a process that dies mid-save leaves a
        // non-success status for the next completeness check to find.
        Initializer.getMangoKv().put("save_config_status", SAVE_STATUS_START);

        // Keys absent from the payload are removed first so the final key count can equal the
        // payload size.
        final String[] allKeys = kvInstance.getAllKeys();

        if (allKeys != null) {
            for (String serverKey : allKeys) {
                if (serverKey != null && !configMap.containsKey(serverKey)) {
                    kvInstance.remove(serverKey);

                    Logger.d(TAG, "remove key: " + serverKey);
                }
            }
        }

        // This gray flag selects checked writes with per-key error codes and, on a failed save,
        // setSaveFailed instead of retrySave.
        final boolean openMMKVErrorBottom = GrayUtils.openMMKVErrorBottom();

        int writeCount = 0;
        String errorCode;
        Set<String> errorCodes = new HashSet<>();
        for (Map.Entry<String, FullValue> entry : configMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            FullValue fullValue = entry.getValue();

            if (key == null || fullValue == null) {
                continue;
            }

            String value = GsonUtil.toJson(fullValue);

            // Unchanged values are skipped, so writeCount counts only attempted writes: a
            // 500-entry payload with 3 changed values gives writeCount 3.
            if (Objects.equals(value, kvInstance.get(key, null))) {
                continue;
            }

            // Under the gray flag, codes other than 0 are collected for the error report but the
            // loop goes on and still counts the entry.
            final int writeCode = writeData(key, value, openMMKVErrorBottom);
            if (writeCode != 0) {
                errorCode = String.valueOf(writeCode);
                errorCodes.add(errorCode);
            }

            // Code -100 stops the loop; that entry is not counted and the remaining entries are
            // not written, so the count check that follows decides the result.
            if (-100 == writeCode) {
                break;
            }

            writeCount++;
        }

        MMKVWriteReadRecord.reportWriteErrorCode(MMKV_MANGO_CONFIG_KV, errorCodes);
        MMKVWriteReadRecord.reportWrite(MMKV_MANGO_CONFIG_KV);
        // Recounted after the writes; a null key list counts as 0.
        final String[] kvKeys = kvInstance.getAllKeys();
        final int kvAllKeysLength = (kvKeys == null ? 0 : kvKeys.length);

        final int configSize = configMap.size();

        saveCmtReport(configSize, kvAllKeysLength, writeCount, isRetry, isColdStartCheck);

        MMKVWriteReadRecord.reportWrite(MMKV_MANGO_CONFIG_KV);

        Logger.i(TAG, "saveToKv mmkv writeKvNum: " + writeCount + " configSize: " + configSize + " mmkv size: " + kvAllKeysLength);

        // Equal counts are the only success test; the values themselves are not compared again.
        if (configSize == kvAllKeysLength) {
            Logger.i(TAG, "saveToKv mmkv success");
            Initializer.getMangoKv().put("save_config_status", SAVE_STATUS_SUCCESS);
            MMKVFileErrorHelper.getInstance().removeErrorInfo(MMKV_MANGO_CONFIG_KV);
            // A success that follows an earlier failure, or any successful cold-start check, is
            // reported and broadcast so other processes can clear their failed flag.
            if (hasFailed || isColdStartCheck) {
                Logger.i(TAG, "saveToKv mmkv success, isColdStartCheck: " + isColdStartCheck);
                reportFailedRetrySuccess(isRetry, isColdStartCheck);
                sendSuccessBroadCast();
            }

            hasFailed = false;

            // Cold-start checks skip this because the caller releases its own lock.
            if (!isColdStartCheck) {
                boolean isSuccess = ProcessLockInfoUtil.releaseLock(isOpenProcessLock, fileLockPair);

                MLog.i("saveToKv mmkv release lock isSuccess: " + isSuccess);
            }
        } else {
            // Failure is recorded in the error helper with code 0 and reported with the counts
            // before either failure path runs.
            MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_MANGO_CONFIG_KV, 0);

            saveFailedCmtReport(configSize, kvAllKeysLength, writeCount, isRetry, isColdStartCheck);

            if (openMMKVErrorBottom) {
                setSaveFailed(isColdStartCheck, isOpenProcessLock, fileLockPair);
            } else {
                retrySave(isRetry, configMap, isColdStartCheck, isOpenProcessLock, fileLockPair);
            }
        }
    }

    /**
     * Failure handling without a retry: resetting hasLoad under its monitor makes the next
     * erroring read reload the local file, the receiver is registered so a later success elsewhere
     * clears hasFailed, and FAILED is recorded after the lock is released.
     */
    private void setSaveFailed(boolean isColdStartCheck, boolean isOpenProcessLock, Pair<FileChannel, FileLock> fileLockPair) {
        synchronized (hasLoad) {
            hasLoad.set(false);
        }
        registerCheckListener();
        hasFailed = true;

        if (!isColdStartCheck) {
            boolean isSuccess = ProcessLockInfoUtil.releaseLock(isOpenProcessLock, fileLockPair);
            MLog.i("setSaveFailed mmkv release lock isSuccess: " + isSuccess);
        }

        Initializer.getMangoKv().put("save_config_status", SAVE_STATUS_FAILED);

    }

    /**
     * Runs inside saveToKv's monitor. A first failure re-enters saveToKv with isRetry true, and
     * that nested call takes and releases its own process lock, so each level releases only the
     * pair it created. FAILED is recorded at the outer level only, and only when the nested
     * attempt also failed.
     */
    private void retrySave(boolean isRetry, Map<String, FullValue> configMap, boolean isColdStartCheck, boolean isOpenProcessLock, Pair<FileChannel, FileLock> fileLockPair) {
        // A failure on the retry itself registers for success broadcasts, marks this process as
        // failed and releases the lock when this call took it.
        if (isRetry) {
            registerCheckListener();
            hasFailed = true;
            if (!isColdStartCheck) {
                boolean isSuccess = ProcessLockInfoUtil.releaseLock(isOpenProcessLock, fileLockPair);
                MLog.i("retrySave mmkv release lock isSuccess: " + isSuccess);
            }
        }

        Logger.i(TAG, "saveToKv mmkv failed isRetry: " + isRetry);

        // A first failure retries the whole save once, then records the failed status if the retry
        // also failed, and releases the lock when this call took it.
        if (!isRetry) {
            retryLoadAndSaveData(configMap, isColdStartCheck);
            if (hasFailed) {
                Initializer.getMangoKv().put("save_config_status", SAVE_STATUS_FAILED);
            }
            if (!isColdStartCheck) {
                boolean isSuccess = ProcessLockInfoUtil.releaseLock(isOpenProcessLock, fileLockPair);
                MLog.i("retrySave mmkv release lock isSuccess: " + isSuccess);
            }
        }

        // A process whose save ended failed no longer reports a save in progress, unless
        // RemoteConfig.getMigrateStatus(2) returns true.
        synchronized (mSaveConfigLock) {
            if (hasFailed && !RemoteConfig.getMigrateStatus(2)) {
                mIsSavedConfig = false;
            }
        }
    }

    /**
     * Without the gray flag this is a plain put that returns 0. With it, the write is checked and
     * retried once, and any non-zero result records code 4 for this store in the error helper
     * before the code is returned.
     */
    private int writeData(String key, String value, boolean openMMKVErrorBottom) {
        if (!openMMKVErrorBottom) {
            kvInstance.put(key, value);

            return 0;
        }

        int code = isWriteSuccess(key, value, false);

        if (code == 0) {
            return 0;
        }

        MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_MANGO_CONFIG_KV, 4);

        if (code == -100) {
            return -100;
        }

        return code;
    }

    /**
     * Writes with a result code; -100 returns at once with no retry, any other failed state is
     * retried once, and the retry's code is returned if it also fails. For example, a first
     * attempt that fails and a retry that succeeds give 0; a retry that hits -100 returns -100
     * through the first check.
     */
    private int isWriteSuccess(String key, String value, boolean isRetry) {
        final MMKVDataWithCode kvPutResponse = kvInstance.encodeStringWithCode(key, value);
        MMKVWriteReadRecord.updateWriteRecord(MMKV_MANGO_CONFIG_KV, kvPutResponse, isRetry);


        if (kvPutResponse.getCode() == -100) {
            return -100;
        }

        if (!kvPutResponse.isPutDataState()) {
            Logger.i(TAG, "saveToKv key:" + key + " is not success, code: " + kvPutResponse.getCode() + " isRetry: " + isRetry);

            if (isRetry) {
                return kvPutResponse.getCode();
            }

            return isWriteSuccess(key, value, true);
        }
        return 0;
    }

    /**
     * The action is the package name plus .config_check, and the intent is limited to this
     * package, so only this app's processes receive it; any exception is logged and dropped.
     */
    private void sendSuccessBroadCast() {
        try {
            final Context application = Foundation.instance().app();
            final String action = application.getPackageName() + ".config_check";

            Logger.i(TAG, "sendSuccessBroadCast");

            application.sendBroadcast(new Intent().setAction(action).setPackage(application.getPackageName()).putExtra("check_mmkv_success", true));
        } catch (Exception e) {
            Logger.i(TAG, "sendSuccessBroadCast exception", e);
        }
    }

    /**
     * Registers one receiver per instance on the application context. It clears hasFailed only
     * when the check_mmkv_success extra is true, which is what sendSuccessBroadCast sets.
     */
    private void registerCheckListener() {
        if (hasRegistered) {
            return;
        }

        final IntentFilter intentFilter = new IntentFilter();
        final Context application = Foundation.instance().app();
        final String action = application.getPackageName() + ".config_check";
        intentFilter.addAction(action);
        try {
            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isSuccess = intent.getBooleanExtra("check_mmkv_success", false);

                    Logger.i(TAG, "registerCheckListener isSuccess: " + isSuccess);

                    if (isSuccess) {
                        hasFailed = false;
                    }

                }
            }, intentFilter);
            hasRegistered = true;
        } catch (Throwable throwable) {
            Logger.i(TAG, "registerCheckListener exception: ", throwable);
        }
    }

    /**
     * Reported under ConfigMMKVError when a save succeeds after an earlier failure or during a
     * cold-start check.
     */
    private void reportFailedRetrySuccess(boolean isRetry, boolean isColdStartCheck) {
        Map<String, String> strMap = new HashMap<>();
        strMap.put("is_retry", "" + isRetry);
        strMap.put("is_cold_start_check", "" + isColdStartCheck);

        Logger.i(TAG, "saveFailedReport strMap: " + strMap);

        MReporter.report(ErrorCode.ConfigMMKVError.code, "fail update success", "", strMap);
    }

    /**
     * Reports the same counts as saveCmtReport plus a zero-padded write count, so the values sort
     * as text: 7 becomes 0007, 42 becomes 0042, 315 becomes 0315, and 1000 or more is left
     * unpadded, e.g. 12345 stays 12345. The type tag tells it apart from the normal save report on
     * both channels.
     */
    private void saveFailedCmtReport(long updateConfigSize, long mmkvSize, long writeSize, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();

        longMap.put("update_config_size", updateConfigSize);
        longMap.put("mmkv_size", mmkvSize);
        longMap.put("write_size", writeSize);

        Map<String, String> tagMap = new HashMap<>();


        tagMap.put("is_retry", "" + isRetry);
        tagMap.put("is_cold_start_check", "" + isColdStartCheck);
        String tagWriteSize;
        if (writeSize < 10) {
            tagWriteSize = "000" + writeSize;
        } else if (writeSize < 100) {
            tagWriteSize = "00" + writeSize;
        } else if (writeSize < 1000) {
            tagWriteSize = "0" + writeSize;
        } else {
            tagWriteSize = "" + writeSize;
        }
        tagMap.put("tag_write_size", tagWriteSize);
        tagMap.put("type", "save_failed_config_report");

        Logger.i(TAG, "saveFailedCmtReport longMap: " + longMap + " tagMap: " + tagMap);

        ReportUtils.immediatelyReport(11096, tagMap, null, longMap);
        ReportUtils.immediatelyReportPmm(20013, tagMap, null, longMap);
    }

    /**
     * Sent for every save that gets past the early returns, whether or not it succeeds.
     */
    private void saveCmtReport(long updateConfigSize, long mmkvSize, long writeSize, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();

        longMap.put("update_config_size", updateConfigSize);
        longMap.put("mmkv_size", mmkvSize);
        longMap.put("write_size", writeSize);

        Map<String, String> tagMap = new HashMap<>();

        tagMap.put("is_retry", "" + isRetry);
        tagMap.put("is_cold_start_check", "" + isColdStartCheck);
        tagMap.put("type", "save_config_report");

        Logger.i(TAG, "saveCmtReport longMap: " + longMap + " tagMap: " + tagMap);

        ReportUtils.immediatelyReport(11096, tagMap, null, longMap);
        ReportUtils.immediatelyReportPmm(20013, tagMap, null, longMap);
    }

    /**
     * isMultiProcess is true when the completeness check could not take the process lock, and
     * false when saveToKv skipped a cold-start write after an earlier update success.
     */
    private void coldStartCheckNoUpdateReport(boolean isMultiProcess) {
        Map<String, String> strMap = new HashMap<>();

        strMap.put("is_multi_process", "" + isMultiProcess);

        Logger.i(TAG, "coldStartCheckNoUpdateReport strMap: " + strMap);

        MReporter.report(ErrorCode.ColdStartNoCheckError.code, "cold start check no save", "", strMap);
    }

    /**
     * Reruns the whole save with the same payload, marked as a retry.
     */
    private void retryLoadAndSaveData(Map<String, FullValue> configMap, boolean isColdStartCheck) {
        saveToKv(configMap, true, isColdStartCheck);
    }

    /**
     * Read once during construction; getHasUpdateFromRemote re-queries it on each call until it
     * returns true, then keeps true.
     */
    private boolean hasUpdateFromRemote = MangoManager.get().hasInitPreset();

    /**
     * Lets only the first parsed store value log its parse time.
     */
    private AtomicBoolean getFirstKv = new AtomicBoolean(false);

    private boolean getHasUpdateFromRemote() {
        if (hasUpdateFromRemote) {
            return true;
        }
        hasUpdateFromRemote = MangoManager.get().hasInitPreset();
        return hasUpdateFromRemote;
    }

    /**
     * Once hasInitPreset is true, reads go through getFromKvMap: cache first, then store. Before
     * that, the preset CVV and the current CVV choose between the cache and the store. An empty
     * preset CVV means store only. An empty current CVV means cache only. If the preset CVV is
     * greater under String.compareTo, the cache is tried before the store; otherwise, including
     * equal CVVs, the store is tried before the cache. Store values, and preset values tried
     * before the store, must pass meetAppVerLimit; a cache value reached after the store is
     * returned without that check. Any Throwable returns defValue and is reported as a default.
     */
    @Override
    public String get(String key, String defValue) {
        try {
            if (getHasUpdateFromRemote()) {
                FullValue fullValue = getFromKvMap(key);
                if (fullValue == null) {
                    ReportGetValue.getReportGetConfigValue().report(key, defValue, true, false);
                    return defValue;
                }

                String res = fullValue.getCurVal();
                ReportGetValue.getReportGetConfigValue().report(key, res, false, fullValue.isPreset());
                return res;
            }

            Logger.i(TAG, "config has not been updated from remote");
            //当config未从远端真实更新数据时

            String presetCvv = MangoManager.get().getPresetCvv();
            final String curCvv = MangoManager.get().getCurCVV();

            Logger.i(TAG, "presetCvv is " + presetCvv + ", curCvv is " + curCvv);

            if (TextUtils.isEmpty(presetCvv)) {
                Logger.i(TAG, "presetCvv is empty");
                // 当预设CVV为空并且config文件读取不到config配置时，仍然需要取上次更新的配置，即读取MMKV数据内容
                FullValue fullValue = getNewFromKv(key);
                if (fullValue != null && fullValue.meetAppVerLimit()) {
                    String res = fullValue.getCurVal();
                    ReportGetValue.getReportGetConfigValue().reportMergePreset(key, res, false, fullValue.isPreset(), presetCvv, curCvv);
                    return res;
                }
                ReportGetValue.getReportGetConfigValue().reportMergePreset(key, defValue, true, false, presetCvv, curCvv);
                return defValue;
            } else {
                if (TextUtils.isEmpty(curCvv)) {
                    Logger.i(TAG, "curCvv is empty");
                    // 当当前CVV为空时，说明当前是首次更新，取预设的配置内容
                    final FullValue fullValue = getCache().get(key);
                    if (fullValue == null) {
                        ReportGetValue.getReportGetConfigValue().reportMergePreset(key, defValue, true, false, presetCvv, curCvv);
                        return defValue;
                    }
                    String res = fullValue.getCurVal();
                    ReportGetValue.getReportGetConfigValue().reportMergePreset(key, res, false, fullValue.isPreset(), presetCvv, curCvv);
                    return res;
                } else {
                    // 上述预设Config内容与当前Config内容取版本更新的内容
                    if (presetCvv.compareTo(curCvv) > 0) {
                        Logger.i(TAG, "presetCvv is larger than curCvv");

                        // The cache can also hold values that getNewFromKv parsed from the store
                        // earlier, so a hit here is not always preset.
                        FullValue fullValue = getCache().get(key);
                        if (fullValue == null) {
                            fullValue = getNewFromKv(key);
                        }
                        if (fullValue != null && fullValue.meetAppVerLimit()) {
                            String res = fullValue.getCurVal();
                            ReportGetValue.getReportGetConfigValue().reportMergePreset(key, res, false, fullValue.isPreset(), presetCvv, curCvv);
                            return res;
                        }
                        ReportGetValue.getReportGetConfigValue().reportMergePreset(key, defValue, true, false, presetCvv, curCvv);
                        return defValue;
                    } else {
                        Logger.i(TAG, "presetCvv is smaller than curCvv");

                        FullValue fullValue = getNewFromKv(key);
                        if (fullValue != null && fullValue.meetAppVerLimit()) {
                            String res = fullValue.getCurVal();
                            ReportGetValue.getReportGetConfigValue().reportMergePreset(key, res, false, fullValue.isPreset(), presetCvv, curCvv);
                            return res;
                        }
                        final FullValue oldFullValue = getCache().get(key);
                        if (oldFullValue == null) {
                            ReportGetValue.getReportGetConfigValue().reportMergePreset(key, defValue, true, false, presetCvv, curCvv);
                            return defValue;
                        }
                        String res = oldFullValue.getCurVal();
                        ReportGetValue.getReportGetConfigValue().reportMergePreset(key, res, false, oldFullValue.isPreset(), presetCvv, curCvv);
                        return res;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "read config error. " + e.getMessage());
            ReportGetValue.getReportGetConfigValue().report(key, defValue, true, false);
            return defValue;
        }
    }

    private FullValue getFromKvMap(String key) {
        return getNewFromKvMap(key);
    }

    /**
     * Loads at most once until hasLoad is reset, using a check outside and inside the hasLoad
     * monitor. A missing, empty or unparsable file still sets hasLoad, with isLoadSuccess false,
     * so it is not reread on every read. A parsed file replaces the whole cache under the
     * mHasInitCache monitor.
     */
    private void loadFileData(boolean isNeedReport) {
        if (hasLoad.get()) {
            return;
        }
        synchronized (hasLoad) {
            if (hasLoad.get()) {
                return;
            }

            Logger.i(TAG, "loadFileData start load data");

            final byte[] configData = LocalConfigFile.get().loadData(true);

            if (configData == null || configData.length <= 0) {
                setIsLoadSuccess(false);
                hasLoad.set(true);
                MMKVWriteReadRecord.reportLoadData(MMKV_MANGO_CONFIG_KV, false, "local config no data", isNeedReport, true);
                return;
            }

            final Map<String, FullValue> localConfigMap = MUtils.toMap(configData);
            if (localConfigMap.isEmpty()) {
                setIsLoadSuccess(false);
                hasLoad.set(true);
                MMKVWriteReadRecord.reportLoadData(MMKV_MANGO_CONFIG_KV, false, "parse local config empty", isNeedReport, false);
                return;
            }
            MMKVWriteReadRecord.reportLoadData(MMKV_MANGO_CONFIG_KV, true, "", isNeedReport, false);
            synchronized (mHasInitCache) {
                mHasInitCache.set(false);
                cacheNew = new ConcurrentHashMap<>(localConfigMap);
                mHasInitCache.set(true);
            }

            Logger.i(TAG, "loadFileData cache size: " + cacheNew.size());

            setIsLoadSuccess(true);
            hasLoad.set(true);
        }
        Logger.i(TAG, "loadFileData end load data");
    }

    private void setIsLoadSuccess(boolean isLoad) {
        isLoadSuccess = isLoad;
    }

    /**
     * When the switch is on or this is not the main process, the shared updateConfigTime is
     * compared with the last value seen; a change not caused by this process's replace clears the
     * cache, and under the gray flag also forces a file reload. For example, last seen T1 and now
     * T2 clears the cache and records T2, so the next read with T2 keeps the cache. The key is
     * then looked up in the cache, then in the store.
     */
    private FullValue getNewFromKvMap(String key) {
        final boolean openMMKVErrorBottom = GrayUtils.openMMKVErrorBottom();
        if (ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch() || !MUtils.isMainProcess()) {
            final String kvUpdateConfigTime = Initializer.getMangoKv().get("updateConfigTime", "");

            synchronized (updateConfigTimeObj) {
                if (isCurrentProcessUpdate || TextUtils.equals(kvUpdateConfigTime, lastUpdateConfigTime)) {
                    isCurrentProcessUpdate = false;
                } else {
                    Logger.i(TAG, "getFromKvMap clear key: " + key);
                    clearDataResetFlag(openMMKVErrorBottom);
                }
                lastUpdateConfigTime = kvUpdateConfigTime;
            }
        }
        final FullValue newFullValue = getCache().get(key);
        if (newFullValue == null) {
            return getNewFromKv(key);
        }

        return newFullValue;
    }

    private boolean isMMKVError() {
        return MMKVFileErrorHelper.getInstance().isErrorFile(MMKV_MANGO_CONFIG_KV);
    }

    /**
     * Empties the cache and, under the gray flag, resets hasLoad so an erroring read reloads the
     * local file.
     */
    private void clearDataResetFlag(boolean openMMKVErrorBottom) {
        getCache().clear();

        setLoadStatus(openMMKVErrorBottom);
    }

    private void setLoadStatus(boolean openMMKVErrorBottom) {
        if (!openMMKVErrorBottom) {
            return;
        }
        synchronized (hasLoad) {
            hasLoad.set(false);
        }
    }

    /**
     * When the flag is true, the current map is returned without locking. When it is false, the
     * caller blocks until the rebuilding thread leaves the mHasInitCache monitor, then returns
     * whatever map is current.
     */
    private ConcurrentHashMap<String, FullValue> getCache() {
        if (mHasInitCache.get()) {
            return cacheNew;
        } else {
            synchronized (mHasInitCache) {
                return cacheNew;
            }
        }
    }

    /**
     * While the init save is running, the wait is bounded to 5 seconds on the main thread and
     * unbounded elsewhere. A timeout is not checked, and an interrupt is only logged and reported,
     * so the same kvInstance is returned in every case.
     */
    private IMangoMmkv getKv() {
        if (mHasInitKv.get()) {
            return kvNew.get();
        } else {
            try {
                if (MUtils.isMainThread()) {
                    latch.await(5, TimeUnit.SECONDS);
                } else {
                    latch.await();
                }
            } catch (Exception e) {
                Logger.i(TAG, "getKv exception: ", e);
                MReporter.report(ErrorCode.GetConfigKVFailed.code, "getKv exception");
            }
        }
        return kvNew.get();
    }

    /**
     * Without the gray flag the store is read directly. With it, a store not yet flagged is read
     * with a result code, and a failed read flags it with code 4 and switches this read to the
     * file. A store already flagged is not read at all. The file path loads the local file if
     * needed and answers from the cache. A store value is parsed from JSON and added to the cache.
     * An empty value or a parse failure gives null.
     */
    private FullValue getNewFromKv(String key) {
        String value = null;
        boolean hasErrorKV = isMMKVError();
        boolean isMMKVReadError = false;
        final boolean openErrorBottom = GrayUtils.openMMKVErrorBottom();

        if (!openErrorBottom) {
            value = getKv().get(key, null);
        } else if (!hasErrorKV) {
            final MMKVDataWithCode responseData = getKv().decodeStringWithCode(key, null);
            if (!responseData.isPutDataState()) {
                Logger.e(TAG, "getNewFromKv failed key: " + key + " code: " + responseData.getCode());
                MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_MANGO_CONFIG_KV, 4);
                hasErrorKV = true;
                isMMKVReadError = true;
            } else {
                MMKVWriteReadRecord.updateReadRecord(MMKV_MANGO_CONFIG_KV, true, false, false);
            }
            // The value is taken even after a failed read, but the error branch below returns
            // before it is used.
            value = (String) responseData.getResponseData();
        }

        if (hasErrorKV) {
            // Held so hasLoad and isLoadSuccess are recorded together, not halfway through a file
            // load.
            synchronized (hasLoad) {
                MMKVWriteReadRecord.updateReadRecord(MMKV_MANGO_CONFIG_KV, false, hasLoad.get(), isLoadSuccess);
            }
            loadFileData(isMMKVReadError);
            final FullValue fullValue = getCache().get(key);

            Logger.d(TAG, "getNewFromKv  isMMKVError data: " + fullValue + "  key: " + key);

            return fullValue;
        }

        try {
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            long startParseConfigDur = SystemClock.elapsedRealtime();

            FullValue fullValue = GsonUtil.fromJson(value, FullValue.class);

            if (!getFirstKv.get()) {
                Util.printStartupCost("parse_first_config_json_" + key, startParseConfigDur);

                getFirstKv.set(true);
            }

            if (fullValue != null) {
                getCache().put(key, fullValue);
            }
            return fullValue;

        } catch (Throwable e) {
            Logger.e(TAG, "getFromKv fail. key: " + key + " : " + value);
            return null;
        }
    }

    /**
     * The old configs are read from the store before the cache is swapped and before saveToKv
     * overwrites the store, so the set of changed keys compares old and new values. The save runs
     * on the calling thread. isCurrentProcessUpdate is set afterwards so the next updateConfigTime
     * check keeps the new cache.
     */
    @Override
    public Set<String> replace(byte[] configData) {
        Map<String, FullValue> origin = getAllConfigs();
        Map<String, FullValue> refreshed = MUtils.toMap(configData);
        synchronized (mHasInitCache) {
            mHasInitCache.set(false);
            cacheNew = new ConcurrentHashMap<>(refreshed);
            mHasInitCache.set(true);
        }

        saveToKv(refreshed, false, false);
        isCurrentProcessUpdate = true;

        return MUtils.calculateChangedConfig(origin, refreshed);
    }

    /**
     * Builds a map from every store key through getNewFromKv, which also fills the cache; keys
     * whose values are empty or do not parse are logged and left out, and a null key list gives an
     * empty map.
     */
    private Map<String, FullValue> getAllConfigs() {
        Map<String, FullValue> configMap = new HashMap<>();
        final String[] allKeys = getKv().getAllKeys();
        if (allKeys == null) {
            return configMap;
        }

        for (String key : allKeys) {
            FullValue fullValue = getNewFromKv(key);
            if (fullValue != null) {
                configMap.put(key, fullValue);
            } else {
                Logger.e(TAG, "#getAllConfigs. Find invalid config. key: %s; value: null", key);
            }
        }

        return configMap;
    }

    /**
     * Empties the cache, then the store, and reports true without checking either step.
     */
    @Override
    public boolean clear() {
        clearDataResetFlag(GrayUtils.openMMKVErrorBottom());
        getKv().clear();
        return true;
    }

    /**
     * The main process may always save; the long-link process may save only while the process-lock
     * switch is on.
     */
    @Override
    public boolean ableToSaveLocal() {
        final boolean isOpenProcessLock = ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch();
        return MUtils.isMainProcess() || (isOpenProcessLock && MUtils.isLongLinkProcess());
    }

    /**
     * Only non-main processes drop their cache here, so their next reads fetch values from the
     * store.
     */
    @Override
    public void configUpdated() {
        if (MUtils.isMainProcess()) {
            return;
        }

        getCache().clear();
    }

    /**
     * Runs as a posted task. With the switch on, it tries the process lock without waiting and, if
     * another holder has it, reports and stops. A SUCCESS or missing status ends the check.
     * Otherwise the local file replaces the cache, and if the store has fewer keys than the file,
     * the file's content is saved as a cold-start check. Every path that took the lock releases it
     * before returning.
     */
    @Override
    public void checkMMKVConfigCompleteness() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Pair<FileChannel, FileLock> fileLockPair = null;
                final boolean isOpenProcessLock = ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch();

                if (isOpenProcessLock) {
                    fileLockPair = ProcessLockInfoUtil.createProcessLockNotWait("save_config_to_mmkv");
                    if (fileLockPair == null) {
                        Logger.i(TAG, "fileLockPair is null return");
                        coldStartCheckNoUpdateReport(true);
                        return;
                    }
                }

                final String kvSaveConfigStatus = Initializer.getMangoKv().get("save_config_status", "1");

                if (SAVE_STATUS_SUCCESS.equals(kvSaveConfigStatus)) {
                    Logger.w(TAG, "checkMMKVConfigCompleteness has success");
                    ProcessLockInfoUtil.releaseLock(isOpenProcessLock, fileLockPair);
                    return;
                }

                final byte[] configData = LocalConfigFile.get().loadData(true);
                final Map<String, FullValue> localConfigMap = MUtils.toMap(configData);

                synchronized (mHasInitCache) {
                    mHasInitCache.set(false);
                    cacheNew = new ConcurrentHashMap<>(localConfigMap);
                    mHasInitCache.set(true);
                }

                if (localConfigMap == null || localConfigMap.isEmpty()) {
                    ProcessLockInfoUtil.releaseLock(isOpenProcessLock, fileLockPair);
                    return;
                }
                final int localDataLength = localConfigMap.size();
                final String[] keys = kvInstance.getAllKeys();
                Logger.i(TAG, "checkMMKVConfigCompleteness localDataMap length: " + localDataLength);

                if (keys != null) {
                    Logger.i(TAG, "checkMMKVConfigCompleteness  kv length: " + keys.length);
                }

                // For example, a file with 500 entries and a store with 480 keys triggers a
                // re-save; 500 or more keys skip it.
                if (keys == null || keys.length < localDataLength) {
                    saveToKv(localConfigMap, false, true);
                }

                ProcessLockInfoUtil.releaseLock(isOpenProcessLock, fileLockPair);
            }
        };
        ThreadPool.getInstance().postTask(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", runnable);
    }

    /**
     * Feeds the early return that cold-start check saves take in saveToKv.
     */
    @Override
    public void setCacheUpdateStatus(boolean isSuccess) {
        hasUpdateSuccess.set(isSuccess);
    }

    /**
     * Reads the flag without taking the lock; a caller that needs a stable value can hold
     * getSaveFlagLock around the call.
     */
    @Override
    public boolean getIsUpdatingDuringProcess() {
        return mIsSavedConfig;
    }

    /**
     * Declared after the methods that use it, but as an instance field initializer it is set
     * during construction, before any of them can run.
     */
    private final Object mSaveConfigLock = new Object();

    @Override
    public Object getSaveFlagLock() {
        return mSaveConfigLock;
    }
}
