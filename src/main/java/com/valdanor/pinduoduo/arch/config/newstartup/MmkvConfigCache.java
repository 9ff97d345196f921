/*
 * Serves remote config values for ConfigProviderApi from an MMKV store, with an in-memory value
 * cache and a separate backup map parsed from bytes in the background. parse swaps in a new value
 * cache, writes every entry to MMKV and returns the changed keys, and get picks among the value
 * cache, MMKV and the backup map by comparing CvvManager's versions. When MMKV reads or writes
 * fail, the store is flagged as errored and reads fall back to the local config file, loaded at
 * most once until reset. Saves record a status in a shared MMKV and hold a file lock. refresh uses
 * that lock and status to finish an interrupted save at cold start. cacheReady's monitor guards
 * every swap of either map.
 */
package com.valdanor.pinduoduo.arch.config.newstartup;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.abtest.AbTestPure;
import com.valdanor.pinduoduo.arch.config.CvvManager;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.config.internal.report.GetValueReporter;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigStoreImpl;
import com.valdanor.pinduoduo.arch.config.util.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MmkvConfigCache implements ConfigProviderApi {
    private static final String KV_NAME = "mango-config-kv";
    private static final String SAVE_STATUS_FAILED = "-1";
    private static final String SAVE_STATUS_SAVING = "0";
    private static final String SAVE_STATUS_SUCCESS = "1";
    private static final String TAG = "PinRC.ConfigKvMap";
    /**
     * Filled by parseAsync with entries flagged as backup. get reads it only while isCacheEnabled
     * is false.
     */
    private ConcurrentHashMap<String, FullValue> backupCache;
    /**
     * Latched: once true it is never re-queried, while false it is re-checked on each get.
     */
    private boolean cacheEnabled;
    /**
     * False only while a thread holding this monitor is replacing a map. Readers that see false
     * block on the same monitor until the swap ends.
     */
    private final AtomicBoolean cacheReady;
    /**
     * Set from outside through setCacheUpdateStatus. While true, a cold-start completeness save is
     * skipped.
     */
    private final AtomicBoolean cacheUpdating;
    private boolean checkReceiverRegistered;
    /**
     * Guards loadFileData so the local file is parsed at most once. clearCache and setSaveFailed
     * reset it to allow one more load.
     */
    private final AtomicBoolean fileLoaded;
    private final AtomicBoolean firstParseReported;
    private final MyMMKV kvStore;
    /**
     * Whether the last file load produced a non-empty map. It is only passed to read records.
     */
    private boolean localDataLoaded;
    /**
     * Last "updateConfigTime" stamp this instance saw. getFullValue compares it with the stored
     * one to detect a newer write.
     */
    private String lastUpdateConfigTime;
    /**
     * Set when a save ends with fewer MMKV keys than configs. Cleared by the next full save or by
     * a success broadcast.
     */
    private boolean saveFailed;
    /**
     * File lock named "save_config_to_mmkv", shared by the parse-driven save and the cold-start
     * check in refresh.
     */
    private final FileLockHelper saveLock;
    /**
     * Monitor for updatingDuringProcess, handed out by getSaveFlagLock so callers can read the
     * flag under the same lock.
     */
    private final Object saveFlagLock;
    /**
     * Per-key cache of parsed values. It is replaced wholesale by parse, refresh and loadFileData,
     * and filled one key at a time by getFullValueFromMmkv.
     */
    private ConcurrentHashMap<String, FullValue> valueCache;
    private final Object cacheLock = new Object();
    /**
     * Set after parse so the next getFullValue keeps the cache despite a changed stamp. That call
     * then resets it.
     */
    private boolean currentProcessUpdated = false;
    /**
     * In this class only saveToKv writes it, and only to true.
     */
    private boolean updatingDuringProcess = false;

    public MmkvConfigCache() {
        this.valueCache = new ConcurrentHashMap<>();
        this.backupCache = new ConcurrentHashMap<>();
        this.kvStore = RemoteConfig.getRcProvider().createKv(KV_NAME, true).get();
        // Seeding from the stored stamp means a fresh instance does not clear its cache on the
        // first get.
        this.lastUpdateConfigTime = Initializer.getMyMMKV().get("updateConfigTime", "");
        this.cacheUpdating = new AtomicBoolean(false);
        this.fileLoaded = new AtomicBoolean(false);
        this.saveFailed = false;
        this.checkReceiverRegistered = false;
        // Starts true so reads take the lock-free path until some swap begins.
        this.cacheReady = new AtomicBoolean(true);
        this.saveFlagLock = new Object();
        this.cacheEnabled = CvvManager.get().isCvvChanged();
        this.saveLock = new FileLockHelper("save_config_to_mmkv");
        this.firstParseReported = new AtomicBoolean(false);
    }

    /**
     * The cache is dropped only when this instance has not parsed since the last check and the
     * stored stamp moved. For example, last "t1", stored "t2", no parse: cache cleared and "t2"
     * remembered. With a parse in between, the flag is reset instead and "t2" is still remembered,
     * so the following call keeps the cache.
     */
    private FullValue getFullValue(String key) {
        String updateConfigTime = Initializer.getMyMMKV().get("updateConfigTime", "");
        synchronized (this.cacheLock) {
            if (!this.currentProcessUpdated && !TextUtils.equals(updateConfigTime, this.lastUpdateConfigTime)) {
                Logger2.info(TAG, "getFullValue clear cache, isCurrentProcessUpdate: %s, updateConfigTime: %s, lastUpdateConfigTime: %s", Boolean.valueOf(this.currentProcessUpdated), updateConfigTime, this.lastUpdateConfigTime);
                clearCache();
            } else {
                this.currentProcessUpdated = false;
            }
            this.lastUpdateConfigTime = updateConfigTime;
        }
        FullValue fullValue = SafeCollections.get(getValueCache(), key);
        // A miss falls through to MMKV with fillCache true, so the next get for the key is served
        // from memory.
        return fullValue == null ? getFullValueFromMmkv(key, true) : fullValue;
    }

    /**
     * True once an error code has been recorded for KV_NAME, by a failed read or write here or by
     * a save whose key count came up short.
     */
    private boolean isMmkvErrored() {
        return MMKVFileErrorHelper.getInstance().hasErrorInfo(KV_NAME);
    }

    /**
     * Resetting fileLoaded lets an errored read reload the local file into the emptied cache.
     */
    private void clearCache() {
        getValueCache().clear();
        resetFileLoaded();
    }

    private void resetFileLoaded() {
        synchronized (this.fileLoaded) {
            this.fileLoaded.set(false);
        }
    }

    /**
     * Fast path without locking. When a swap is under way, entering the monitor waits for it to
     * finish, so callers never see a half-built map.
     */
    private ConcurrentHashMap<String, FullValue> getValueCache() {
        if (this.cacheReady.get()) {
            return this.valueCache;
        }
        synchronized (this.cacheReady) {
            return this.valueCache;
        }
    }

    private ConcurrentHashMap<String, FullValue> getBackupCache() {
        if (this.cacheReady.get()) {
            return this.backupCache;
        }
        synchronized (this.cacheReady) {
            return this.backupCache;
        }
    }

    /**
     * Returns null for an empty or unparsable value. When fillCache is true, a parsed value is
     * stored in the value cache. When MMKV is errored, fillCache is ignored and the answer comes
     * from the value cache after the local file has been loaded into it.
     */
    private FullValue getFullValueFromMmkv(String key, boolean fillCache) {
        String json;
        boolean isMmkvErrored = isMmkvErrored();
        boolean readFailed = false;
        if (isMmkvErrored) {
            json = null;
        } else {
            MMKVDataWithCode readResult = this.kvStore.decodeStringWithCode(key, null);
            if (readResult.isPutDataState()) {
                MMKVWriteReadRecord.getConfigInstance().updateReadRecord(true, false, false);
            } else {
                Logger2.error(TAG, "getFullValueFromMMKV failed key: " + key + " code: " + readResult.getCode());
                // Error code 4 makes later reads bypass MMKV as well. readFailed tells loadFileData
                // that this call's own read failed.
                MMKVFileErrorHelper.getInstance().updateErrorInfo(KV_NAME, 4);
                isMmkvErrored = true;
                readFailed = true;
            }
            json = (String) readResult.getResponseData();
        }
        // Covers both a store already flagged before this call and a read that just failed here.
        if (isMmkvErrored) {
            synchronized (this.fileLoaded) {
                MMKVWriteReadRecord.getConfigInstance().updateReadRecord(false, this.fileLoaded.get(), this.localDataLoaded);
            }
            // The first errored read replaces the whole value cache with the file's configs. Later
            // ones return at once because fileLoaded is set.
            loadFileData(readFailed);
            FullValue fileValue = SafeCollections.get(getValueCache(), key);
            Logger2.info(TAG, "getFullValueFromMMKV, isMMKVError, key: %s, value: %s", key, fileValue);
            return fileValue;
        }
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            long parseStart = SystemClock.elapsedRealtime();
            FullValue fullValue = GsonUtil.fromJson(json, FullValue.class);
            // Only the first successful parse in this instance logs a startup cost, tagged with
            // that key.
            if (!this.firstParseReported.get()) {
                RemoteConfigUtil.logStartupCost("parse_first_config_json_" + key, parseStart);
                this.firstParseReported.set(true);
            }
            // get passes false on its non-cache paths, so values read there do not enter the value
            // cache.
            if (fullValue != null && fillCache) {
                getValueCache().put(key, fullValue);
            }
            return fullValue;
        } catch (Throwable th) {
            Logger2.error(TAG, "getFullValueFromMMKV fail. key: " + key + " : " + json);
            return null;
        }
    }

    /**
     * The caller holds cacheReady's monitor while clearing the flag and posting the task. The task
     * then waits for that monitor, so readers block from this call until backupCache is published.
     * Every entry is marked as backup before being exposed.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public void parseAsync(final byte[] data, final ConfigCallback configCallback) {
        RemoteConfigUtil.logStartupCost("start_init_config_map_by_bytes", -1L);
        synchronized (this.cacheReady) {
            Logger2.info(TAG, " init start");
            this.cacheReady.set(false);
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "initCache", new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    synchronized (MmkvConfigCache.this.cacheReady) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        RemoteConfigUtil.logStartupCost("start_parse_json", -1L);
                        ConcurrentHashMap<String, FullValue> configs = MUtils.parseConfigsConcurrent(data);
                        for (Map.Entry<String, FullValue> entry : configs.entrySet()) {
                            entry.getValue().setBackup(true);
                        }
                        RemoteConfigUtil.logStartupCost("finish_parse_json", elapsedRealtime);
                        // The callback runs before backupCache is assigned and while the monitor
                        // is still held.
                        configCallback.onDone();
                        MmkvConfigCache.this.backupCache = configs;
                        MmkvConfigCache.this.cacheReady.set(true);
                    }
                }
            });
        }
    }

    /**
     * coldStartCheck marks the cold-start completeness check from refresh(). That caller already
     * holds saveLock, so the file lock is taken and released here only when coldStartCheck is
     * false. A null or empty map takes no lock and wipes the store.
     */
    private synchronized void saveToKv(Map<String, FullValue> configs, boolean coldStartCheck) {
        String key;
        FullValue value;
        // A non-empty map syncs MMKV to exactly these keys. Stale keys are removed, and only
        // entries whose JSON differs from what is stored are written.
        if (configs != null && SafeCollections.size(configs) > 0) {
            // A cold-start check that finds an update in progress does nothing but report, so it
            // cannot overwrite newer data.
            if (this.cacheUpdating.get() && coldStartCheck) {
                Logger2.info(TAG, "saveToKv cold start has update success");
                reportColdStartNoSave(false);
                return;
            }
            synchronized (this.saveFlagLock) {
                this.updatingDuringProcess = true;
            }
            if (!coldStartCheck) {
                this.saveLock.createProcessLock();
            }
            // Marks the save as in progress before any change. An interrupted save leaves "0",
            // which refresh treats as incomplete.
            Initializer.getMyMMKV().put("save_config_status", SAVE_STATUS_SAVING);
            String[] oldKeys = this.kvStore.getAllKeys();
            if (oldKeys != null) {
                for (String oldKey : oldKeys) {
                    if (oldKey != null && !configs.containsKey(oldKey)) {
                        this.kvStore.remove(oldKey);
                        Logger2.debug(TAG, "remove key: " + oldKey);
                    }
                }
            }
            HashSet errorCodes = new HashSet();
            int writeKvNum = 0;
            for (Map.Entry<String, FullValue> entry : configs.entrySet()) {
                if (entry != null && (key = entry.getKey()) != null && (value = entry.getValue()) != null) {
                    String json = GsonUtil.toJson(value);
                    // Unchanged values are skipped, so writeKvNum counts only real writes. Two
                    // identical saves in a row give 0.
                    if (!Objects.equals(json, this.kvStore.get(key, null))) {
                        int code = writeKv(key, json);
                        if (code != 0) {
                            errorCodes.add(String.valueOf(code));
                        }
                        writeKvNum++;
                    }
                }
            }
            MMKVWriteReadRecord.getConfigInstance().reportWriteErrorCodes(errorCodes);
            MMKVWriteReadRecord.getConfigInstance().reportWrite();
            // Key count after the save decides success. For example, 120 configs with 130 old
            // keys: 10 are removed, 5 changed values are written, and 120 keys remain, which
            // equals configSize, so the save succeeds. If one new key fails both attempts, 119
            // keys remain and the save fails.
            String[] allKeys = this.kvStore.getAllKeys();
            long mmkvSize = allKeys == null ? 0 : allKeys.length;
            long configSize = SafeCollections.size(configs);
            reportSaveSuccess(configSize, mmkvSize, writeKvNum, coldStartCheck);
            Logger2.info(TAG, "saveToKv mmkv writeKvNum: " + writeKvNum + " configSize: " + configSize + " mmkv size: " + mmkvSize);
            if (configSize == mmkvSize) {
                Logger2.info(TAG, "saveToKv mmkv success");
                Initializer.getMyMMKV().put("save_config_status", SAVE_STATUS_SUCCESS);
                MMKVFileErrorHelper.getInstance().removeErrorInfo(KV_NAME);
                // Only a recovery from an earlier failure, or a cold-start repair, is reported and
                // broadcast. An ordinary success stays quiet.
                if (this.saveFailed || coldStartCheck) {
                    Logger2.info(TAG, "saveToKv mmkv success, isColdStartCheck: " + coldStartCheck);
                    saveFailedReport(coldStartCheck);
                    sendSuccessBroadcast();
                }
                this.saveFailed = false;
                if (!coldStartCheck) {
                    Logger2.info(TAG, "saveToKv mmkv release lock isSuccess: " + this.saveLock.releaseLock());
                }
            } else {
                // Flagging the store makes later reads skip MMKV and use the local file until a
                // full save removes the flag.
                MMKVFileErrorHelper.getInstance().updateErrorInfo(KV_NAME, 0);
                reportSaveFailed(configSize, mmkvSize, writeKvNum, coldStartCheck);
                setSaveFailed(coldStartCheck);
            }
        } else {
            this.kvStore.clear();
        }
    }

    /**
     * Resetting fileLoaded makes the next errored read reload the file. The listener lets a
     * success in another save clear saveFailed.
     */
    private void setSaveFailed(boolean coldStartCheck) {
        synchronized (this.fileLoaded) {
            this.fileLoaded.set(false);
        }
        registerCheckListener();
        this.saveFailed = true;
        if (!coldStartCheck) {
            Logger2.info(TAG, "setSaveFailed mmkv release lock isSuccess: " + this.saveLock.releaseLock());
        }
        Initializer.getMyMMKV().put("save_config_status", SAVE_STATUS_FAILED);
    }

    /**
     * One retry is made inside writeKvAttempt. A final failure flags the store and returns the
     * nonzero code for reporting, while 0 means stored.
     */
    private int writeKv(String key, String json) {
        int code = writeKvAttempt(key, json, false);
        if (code == 0) {
            return 0;
        }
        MMKVFileErrorHelper.getInstance().updateErrorInfo(KV_NAME, 4);
        return code;
    }

    /**
     * Recursion is at most two deep: the first failure calls again with isRetry true, and that
     * call returns its code whatever the outcome.
     */
    private int writeKvAttempt(String key, String json, boolean isRetry) {
        MMKVDataWithCode result = this.kvStore.encodeStringWithCode(key, json);
        MMKVWriteReadRecord.getConfigInstance().updateWriteRecord(result, isRetry);
        if (result.isPutDataState()) {
            return 0;
        }
        Logger2.info(TAG, "writeMMKV key: %s is not success, code: %s, isRetry: %s", key, Integer.valueOf(result.getCode()), Boolean.valueOf(isRetry));
        if (!isRetry) {
            return writeKvAttempt(key, json, true);
        }
        return result.getCode();
    }

    /**
     * The action and target package both come from the current package name, matching the filter
     * in registerCheckListener.
     */
    private void sendSuccessBroadcast() {
        String action = PddActivityThread.currentPackageName() + ".config_check";
        Logger2.info(TAG, "sendSuccessBroadCast");
        BroadcastUtils.sendBroadcast(new Intent().setAction(action).setPackage(PddActivityThread.currentPackageName()).putExtra("check_mmkv_success", true));
    }

    /**
     * Registers at most once per instance. Later failures reuse the same receiver.
     */
    private void registerCheckListener() {
        if (this.checkReceiverRegistered) {
            return;
        }
        this.checkReceiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SafeCollections.getPackageName(Foundation.instance().app()) + ".config_check");
        BroadcastUtils.registerBroadcast(new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                boolean isSuccess = intent.getBooleanExtra("check_mmkv_success", false);
                Logger2.info(MmkvConfigCache.TAG, "registerCheckListener isSuccess: " + isSuccess);
                // Only a true extra clears the flag. A missing extra defaults to false and changes
                // nothing.
                if (isSuccess) {
                    MmkvConfigCache.this.saveFailed = false;
                }
            }
        }, intentFilter);
    }

    /**
     * Reported when a save succeeds after a failure or during the cold-start check. is_retry is
     * always "false" here.
     */
    private void saveFailedReport(boolean coldStartCheck) {
        HashMap strMap = new HashMap();
        SafeCollections.put((Map) strMap, (Object) "is_retry", (Object) "false");
        SafeCollections.put((Map) strMap, (Object) "is_cold_start_check", (Object) (coldStartCheck + ""));
        Logger2.info(TAG, "saveFailedReport strMap: " + strMap);
        MReporter.reportErrorDetail(ErrorCode.ConfigMMKVError.code, "fail update success", "", strMap);
    }

    private void reportSaveFailed(long configSize, long mmkvSize, long writeSize, boolean coldStartCheck) {
        Object tagWriteSize;
        HashMap longMap = new HashMap();
        SafeCollections.put((Map) longMap, (Object) "update_config_size", (Object) Long.valueOf(configSize));
        SafeCollections.put((Map) longMap, (Object) "mmkv_size", (Object) Long.valueOf(mmkvSize));
        SafeCollections.put((Map) longMap, (Object) "write_size", (Object) Long.valueOf(writeSize));
        HashMap tagMap = new HashMap();
        SafeCollections.put((Map) tagMap, (Object) "is_retry", (Object) "false");
        SafeCollections.put((Map) tagMap, (Object) "is_cold_start_check", (Object) (coldStartCheck + ""));
        // Zero-pad the write count to four digits for the tag value
        if (writeSize < 10) {
            tagWriteSize = "000" + writeSize;
        } else if (writeSize < 100) {
            tagWriteSize = "00" + writeSize;
        } else if (writeSize < 1000) {
            tagWriteSize = "0" + writeSize;
        } else {
            // Counts of 1000 or more are used unpadded, so 1500 gives "1500".
            tagWriteSize = writeSize + "";
        }
        SafeCollections.put((Map) tagMap, (Object) "tag_write_size", tagWriteSize);
        SafeCollections.put((Map) tagMap, (Object) "type", (Object) "save_failed_config_report");
        Logger2.info(TAG, "saveFailedCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.immediatelyReportPmm(11096L, tagMap, null, longMap);
        ReportUtils.immediatelyReportPmm(CommonConstants.MMKV_READ_WRITE_REPORT_GROUP_ID, tagMap, null, longMap);
    }

    private void reportSaveSuccess(long configSize, long mmkvSize, long writeSize, boolean coldStartCheck) {
        HashMap longMap = new HashMap();
        SafeCollections.put((Map) longMap, (Object) "update_config_size", (Object) Long.valueOf(configSize));
        SafeCollections.put((Map) longMap, (Object) "mmkv_size", (Object) Long.valueOf(mmkvSize));
        SafeCollections.put((Map) longMap, (Object) "write_size", (Object) Long.valueOf(writeSize));
        HashMap tagMap = new HashMap();
        SafeCollections.put((Map) tagMap, (Object) "is_retry", (Object) "false");
        SafeCollections.put((Map) tagMap, (Object) "is_cold_start_check", (Object) (coldStartCheck + ""));
        SafeCollections.put((Map) tagMap, (Object) "type", (Object) "save_config_report");
        Logger2.info(TAG, "saveCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.immediatelyReportPmm(11096L, tagMap, null, longMap);
        ReportUtils.immediatelyReportPmm(CommonConstants.MMKV_READ_WRITE_REPORT_GROUP_ID, tagMap, null, longMap);
    }

    private void reportColdStartNoSave(boolean isMultiProcess) {
        HashMap strMap = new HashMap();
        SafeCollections.put((Map) strMap, (Object) "is_multi_process", (Object) (isMultiProcess + ""));
        Logger2.info(TAG, "coldStartCheckNoUpdateReport strMap: " + strMap);
        MReporter.reportErrorDetail(ErrorCode.ColdStartNoCheckError.code, "cold start check no save", "", strMap);
    }

    /**
     * Once CvvManager reports a change, reads go through the value cache and MMKV with no version
     * checks.
     */
    private boolean isCacheEnabled() {
        if (this.cacheEnabled) {
            return true;
        }
        boolean isCvvChanged = CvvManager.get().isCvvChanged();
        this.cacheEnabled = isCvvChanged;
        return isCvvChanged;
    }

    /**
     * Any Throwable along the way returns defValue and is reported with a null version.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public String get(String key, String defValue) {
        FullValue fullValue;
        try {
            String curCv = CvvManager.get().getCurCv();
            // The cache path applies no meetAppVerLimit check. The other paths below apply it to
            // every MMKV value.
            if (isCacheEnabled()) {
                FullValue cachedValue = getFullValue(key);
                if (cachedValue == null) {
                    GetValueReporter.getReportGetConfigValue().reportGetConfig(key, null, defValue, curCv);
                    return defValue;
                }
                String curVal = cachedValue.getCurVal();
                GetValueReporter.getReportGetConfigValue().reportGetConfig(key, cachedValue, defValue, curCv);
                return curVal;
            }
            String backupCvv = CvvManager.get().getBackupCvv();
            String curCVV = CvvManager.get().getCurCVV();
            Logger2.info(TAG, "config not updated, key: %s, backupCvv: %s, curCvv: %s", key, backupCvv, curCVV);
            // No backup version: only MMKV is used, read without filling the cache.
            if (TextUtils.isEmpty(backupCvv)) {
                FullValue fullValueFromMmkv = getFullValueFromMmkv(key, false);
                if (fullValueFromMmkv != null && fullValueFromMmkv.meetAppVerLimit()) {
                    String curVal = fullValueFromMmkv.getCurVal();
                    GetValueReporter.getReportGetConfigValue().reportGetConfig(key, fullValueFromMmkv, defValue, curCv);
                    return curVal;
                }
                GetValueReporter.getReportGetConfigValue().reportGetConfig(key, null, defValue, curCv);
                return defValue;
            }
            // Backup version set but no current one: only the backup map is used, with no
            // app-version check.
            if (TextUtils.isEmpty(curCVV)) {
                fullValue = SafeCollections.get(getBackupCache(), key);
                if (fullValue == null) {
                    GetValueReporter.getReportGetConfigValue().reportGetConfig(key, null, defValue, curCv);
                    return defValue;
                }
                String curVal = fullValue.getCurVal();
                GetValueReporter.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
                return curVal;
            }
            // String comparison is lexicographic, so "9" ranks above "10". When the backup is
            // newer, the backup map is preferred and MMKV is the fallback.
            if (backupCvv.compareTo(curCVV) > 0) {
                FullValue value = SafeCollections.get(getBackupCache(), key);
                if (value == null) {
                    value = getFullValueFromMmkv(key, false);
                }
                if (value != null && value.meetAppVerLimit()) {
                    String curVal = value.getCurVal();
                    GetValueReporter.getReportGetConfigValue().reportGetConfig(key, value, defValue, curCv);
                    return curVal;
                }
                GetValueReporter.getReportGetConfigValue().reportGetConfig(key, null, defValue, curCv);
                return defValue;
            }
            // Otherwise MMKV is preferred, and the backup map is the fallback.
            FullValue fullValueFromMmkv = getFullValueFromMmkv(key, false);
            if (fullValueFromMmkv != null && fullValueFromMmkv.meetAppVerLimit()) {
                String curVal = fullValueFromMmkv.getCurVal();
                GetValueReporter.getReportGetConfigValue().reportGetConfig(key, fullValueFromMmkv, defValue, curCv);
                return curVal;
            }
            // The backup value is returned without a meetAppVerLimit check, unlike the MMKV value
            // above.
            fullValue = SafeCollections.get(getBackupCache(), key);
            if (fullValue == null) {
                GetValueReporter.getReportGetConfigValue().reportGetConfig(key, null, defValue, curCv);
                return defValue;
            }
            String curVal = fullValue.getCurVal();
            GetValueReporter.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
            return curVal;
        } catch (Throwable th) {
            Logger2.error(TAG, "read config error. " + SafeCollections.getMessage(th));
            GetValueReporter.getReportGetConfigValue().reportGetConfig(key, null, defValue, null);
            return defValue;
        }
    }

    /**
     * Double-checked on the fileLoaded monitor. Every outcome, including no data or an empty
     * parse, sets fileLoaded, so a failing file is not reread until a reset.
     */
    private void loadFileData(boolean isReadError) {
        if (this.fileLoaded.get()) {
            return;
        }
        synchronized (this.fileLoaded) {
            if (this.fileLoaded.get()) {
                return;
            }
            Logger2.info(TAG, "loadFileData start load data");
            long currentTimeMillis = System.currentTimeMillis();
            long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
            byte[] loadData = LocalConfigStoreImpl.get().loadData(true);
            if (loadData != null && loadData.length > 0) {
                Map<String, FullValue> parseConfigs = MUtils.parseConfigs(loadData);
                // Bytes that parse to nothing are treated as no local data.
                if (parseConfigs.isEmpty()) {
                    setLocalDataLoaded(false);
                    this.fileLoaded.set(true);
                    MMKVWriteReadRecord.getConfigInstance().reportLoadData(false, "parse local config empty", isReadError, false, currentTimeMillis, currentThreadTimeMillis);
                    return;
                } else {
                    MMKVWriteReadRecord.getConfigInstance().reportLoadData(true, "", isReadError, false, currentTimeMillis, currentThreadTimeMillis);
                    // The swap is done under cacheReady so readers in getValueCache wait instead
                    // of seeing the old map mid-replace.
                    synchronized (this.cacheReady) {
                        this.cacheReady.set(false);
                        this.valueCache = new ConcurrentHashMap<>(parseConfigs);
                        this.cacheReady.set(true);
                    }
                    Logger2.info(TAG, "loadFileData cache size: " + this.valueCache.size());
                    setLocalDataLoaded(true);
                    this.fileLoaded.set(true);
                }
            } else {
                setLocalDataLoaded(false);
                this.fileLoaded.set(true);
                MMKVWriteReadRecord.getConfigInstance().reportLoadData(false, "local config no data", isReadError, true, currentTimeMillis, currentThreadTimeMillis);
                return;
            }
        }
        // Reached only after a successful load, since the two empty cases return early.
        Logger2.info(TAG, "loadFileData end load data");
    }

    private void setLocalDataLoaded(boolean loaded) {
        this.localDataLoaded = loaded;
    }

    /**
     * The old values are snapshotted before the cache is replaced and the store rewritten, so the
     * returned diff compares the previous configs to the new ones.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public Map<String, String> parse(byte[] configBytes) {
        // Values are fetched through RemoteConfig.instance().get, not straight from the store.
        Map<String, String> mmkvConfigMap = getMmkvConfigMap();
        Map parseConfigs = MUtils.parseConfigs(configBytes);
        synchronized (this.cacheReady) {
            this.cacheReady.set(false);
            this.valueCache = new ConcurrentHashMap<>(parseConfigs);
            this.cacheReady.set(true);
        }
        saveToKv(parseConfigs, false);
        // Set after the save, so the next getFullValue keeps the new cache even if the stored
        // stamp changed.
        this.currentProcessUpdated = true;
        return MUtils.calculateChangedConfigs(mmkvConfigMap, parseConfigs);
    }

    /**
     * Returns an empty map when MMKV reports no keys.
     */
    private Map<String, String> getMmkvConfigMap() {
        Map<String, String> configMap = new HashMap();
        String[] allKeys = this.kvStore.getAllKeys();
        if (allKeys == null) {
            return configMap;
        }
        for (String key : allKeys) {
            SafeCollections.put((Map) configMap, (Object) key, (Object) RemoteConfig.instance().get(key, null));
        }
        return configMap;
    }

    /**
     * The fileLoaded reset lets a later errored read refill the cache from the local file.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public boolean clear() {
        clearCache();
        this.kvStore.clear();
        return true;
    }

    /**
     * True in the main or Titan process, false in any other.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public boolean isInitDone() {
        return MUtils.isMainProcess() || MUtils.isTitanProcess();
    }

    /**
     * In other processes the cache is emptied so later reads fetch fresh values from MMKV.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public void markInitDone() {
        if (!MUtils.isMainProcess()) {
            getValueCache().clear();
        }
    }

    /**
     * Cold-start repair of a save that did not finish. It runs only when the file lock is obtained
     * at once and the stored status is not "1". A missing status counts as "1", so a store that
     * was never saved is not repaired.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public void refresh() {
        Runnable runnable = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Map parseConfigs;
                // If isLocked is false afterward, the lock was not obtained. The check reports and
                // quits instead of waiting.
                MmkvConfigCache.this.saveLock.createProcessLockNotWait();
                if (!MmkvConfigCache.this.saveLock.isLocked()) {
                    Logger2.info(MmkvConfigCache.TAG, "fileLock is not valid");
                    MmkvConfigCache.this.reportColdStartNoSave(true);
                    return;
                }
                if (SafeCollections.equals(SAVE_STATUS_SUCCESS, (Object) Initializer.getMyMMKV().get("save_config_status", SAVE_STATUS_SUCCESS))) {
                    Logger2.warn(MmkvConfigCache.TAG, "checkMMKVConfigCompleteness has success");
                    MmkvConfigCache.this.saveLock.releaseLock();
                    return;
                }
                // The value cache is replaced with the file's configs even when MMKV turns out
                // complete.
                parseConfigs = MUtils.parseConfigs(LocalConfigStoreImpl.get().loadData(true));
                synchronized (MmkvConfigCache.this.cacheReady) {
                    MmkvConfigCache.this.cacheReady.set(false);
                    MmkvConfigCache.this.valueCache = new ConcurrentHashMap(parseConfigs);
                    MmkvConfigCache.this.cacheReady.set(true);
                }
                if (parseConfigs != null && !parseConfigs.isEmpty()) {
                    int localSize = SafeCollections.size(parseConfigs);
                    String[] allKeys = MmkvConfigCache.this.kvStore.getAllKeys();
                    Logger2.info(MmkvConfigCache.TAG, "checkMMKVConfigCompleteness localDataMap length: " + localSize);
                    if (allKeys != null) {
                        Logger2.info(MmkvConfigCache.TAG, "checkMMKVConfigCompleteness  kv length: " + allKeys.length);
                    }
                    // Repair triggers only when MMKV has fewer keys than the local file, for
                    // example 90 against 100. saveToKv runs with coldStartCheck true, so it leaves
                    // the lock held here alone.
                    if (allKeys == null || allKeys.length < localSize) {
                        MmkvConfigCache.this.saveToKv(parseConfigs, true);
                    }
                }
                // Released here for every path past the status check, including when no save was
                // needed.
                MmkvConfigCache.this.saveLock.releaseLock();
            }
        };
        // Behind this experiment flag the check waits 500 ms. Otherwise it is queued right away.
        if (AbTestPure.isPureAbTest("config_enable_delay_check_mmkv")) {
            Logger2.info(TAG, "enable delay check config mmkv completeness");
            ThreadPool.getInstance().delayTask(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", runnable, 500L);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", runnable);
        }
    }

    /**
     * Read by saveToKv to skip a cold-start save while an update is running.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public void setCacheUpdateStatus(boolean status) {
        this.cacheUpdating.set(status);
    }

    /**
     * Read without taking saveFlagLock. Callers needing a consistent view should hold
     * getSaveFlagLock's monitor.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public boolean getIsUpdatingDuringProcess() {
        return this.updatingDuringProcess;
    }

    /**
     * The same monitor saveToKv holds while setting updatingDuringProcess.
     */
    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public Object getSaveFlagLock() {
        return this.saveFlagLock;
    }
}
