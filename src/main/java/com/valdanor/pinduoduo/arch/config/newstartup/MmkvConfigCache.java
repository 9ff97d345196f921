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
    /**
     * Values of "save_config_status" in the shared store: "-1" is a failed save, "0" a save in
     * progress and "1" a complete save.
     */
    private static final String SAVE_STATUS_FAILED = "-1";
    private static final String SAVE_STATUS_SAVING = "0";
    private static final String SAVE_STATUS_SUCCESS = "1";
    private static final String TAG = "PinRC.ConfigKvMap";
    private ConcurrentHashMap<String, FullValue> backupCache;
    private boolean cacheEnabled;
    private final AtomicBoolean cacheReady;
    private final AtomicBoolean cacheUpdating;
    private boolean checkReceiverRegistered;
    private final AtomicBoolean fileLoaded;
    private final AtomicBoolean firstParseReported;
    private final MyMMKV kvStore;
    private boolean localDataLoaded;
    private String lastUpdateConfigTime;
    private boolean saveFailed;
    private final FileLockHelper saveLock;
    private final Object saveFlagLock;
    private ConcurrentHashMap<String, FullValue> valueCache;
    private final Object cacheLock = new Object();
    private boolean currentProcessUpdated = false;
    private boolean updatingDuringProcess = false;

    public MmkvConfigCache() {
        this.valueCache = new ConcurrentHashMap<>();
        this.backupCache = new ConcurrentHashMap<>();
        MyMMKV myMMKV = RemoteConfig.getRcProvider().createKv(KV_NAME, true).get();
        this.kvStore = myMMKV;
        // Baseline for detecting updates written by other processes.
        this.lastUpdateConfigTime = Initializer.getMyMMKV().get("updateConfigTime", "");
        this.cacheUpdating = new AtomicBoolean(false);
        this.fileLoaded = new AtomicBoolean(false);
        this.saveFailed = false;
        this.checkReceiverRegistered = false;
        // cacheReady starts true so reads made before any parse do not block.
        this.cacheReady = new AtomicBoolean(true);
        this.saveFlagLock = new Object();
        // Initial state only. isCacheEnabled() can turn it on later.
        this.cacheEnabled = CvvManager.get().isCvvChanged();
        this.saveLock = new FileLockHelper("save_config_to_mmkv");
        this.firstParseReported = new AtomicBoolean(false);
    }

    private FullValue getFullValue(String str) {
        String string = Initializer.getMyMMKV().get("updateConfigTime", "");
        synchronized (this.cacheLock) {
            // Another process wrote new configs when the shared update time differs from the last
            // one seen here, so the cache is dropped and the local file may be reloaded. When this
            // process made the update itself, parse() has just filled the cache, so the flag is
            // consumed instead of clearing.
            if (!this.currentProcessUpdated && !TextUtils.equals(string, this.lastUpdateConfigTime)) {
                Logger2.info(TAG, "getFullValue clear cache, isCurrentProcessUpdate: %s, updateConfigTime: %s, lastUpdateConfigTime: %s", Boolean.valueOf(this.currentProcessUpdated), string, this.lastUpdateConfigTime);
                clearCache();
            } else {
                this.currentProcessUpdated = false;
            }
            this.lastUpdateConfigTime = string;
        }
        FullValue fullValue = SafeCollections.get(getValueCache(), str);
        return fullValue == null ? getFullValueFromMmkv(str, true) : fullValue;
    }

    /**
     * True once a read or write failure has been recorded for this store.
     */
    private boolean isMmkvErrored() {
        return MMKVFileErrorHelper.getInstance().hasErrorInfo(KV_NAME);
    }

    /**
     * Resetting fileLoaded lets the local file be read again on the next errored read.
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

    private ConcurrentHashMap<String, FullValue> getValueCache() {
        if (this.cacheReady.get()) {
            return this.valueCache;
        }
        // The fast path skips the lock while no swap is running. Otherwise the caller blocks on
        // the cacheReady monitor until the thread replacing the map releases it, so it never sees
        // a half-installed cache.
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

    private FullValue getFullValueFromMmkv(String str, boolean z) {
        String str2;
        // Once a read or write failure is recorded for this store, every later read skips MMKV and
        // serves from the local config file. This lasts until a complete save removes the error
        // info.
        boolean isMmkvErrored = isMmkvErrored();
        boolean z2 = false;
        if (isMmkvErrored) {
            str2 = null;
        } else {
            MMKVDataWithCode decodeStringWithCode = this.kvStore.decodeStringWithCode(str, null);
            if (decodeStringWithCode.isPutDataState()) {
                MMKVWriteReadRecord.getConfigInstance().updateReadRecord(true, false, false);
            } else {
                Logger2.error(TAG, "getFullValueFromMMKV failed key: " + str + " code: " + decodeStringWithCode.getCode());
                // Error code 4 makes later reads bypass MMKV as well. z2 tells loadFileData that
                // this call's own read failed.
                MMKVFileErrorHelper.getInstance().updateErrorInfo(KV_NAME, 4);
                isMmkvErrored = true;
                z2 = true;
            }
            str2 = (String) decodeStringWithCode.getResponseData();
        }
        if (isMmkvErrored) {
            synchronized (this.fileLoaded) {
                MMKVWriteReadRecord.getConfigInstance().updateReadRecord(false, this.fileLoaded.get(), this.localDataLoaded);
            }
            loadFileData(z2);
            FullValue fullValue2 = SafeCollections.get(getValueCache(), str);
            Logger2.info(TAG, "getFullValueFromMMKV, isMMKVError, key: %s, value: %s", str, fullValue2);
            return fullValue2;
        }
        try {
            if (TextUtils.isEmpty(str2)) {
                return null;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            FullValue fullValue3 = GsonUtil.fromJson(str2, FullValue.class);
            // Check-then-set, so startup cost is logged for the first key parsed, but a concurrent
            // first parse may log it twice.
            if (!this.firstParseReported.get()) {
                RemoteConfigUtil.logStartupCost("parse_first_config_json_" + str, elapsedRealtime);
                this.firstParseReported.set(true);
            }
            // Only the cache-enabled path passes true. The backup-selection paths in get() read
            // without filling valueCache.
            if (fullValue3 != null && z) {
                getValueCache().put(str, fullValue3);
            }
            return fullValue3;
        } catch (Throwable th) {
            Logger2.error(TAG, "getFullValueFromMMKV fail. key: " + str + " : " + str2);
            return null;
        }
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public void parseAsync(final byte[] bArr, final ConfigCallback configCallback) {
        RemoteConfigUtil.logStartupCost("start_init_config_map_by_bytes", -1L);
        // The caller holds the monitor only long enough to clear cacheReady and queue the task.
        // The task then takes the same monitor for the whole parse, so backup-cache readers wait
        // until the map is installed.
        synchronized (this.cacheReady) {
            Logger2.info(TAG, " init start");
            this.cacheReady.set(false);
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "initCache", new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    synchronized (MmkvConfigCache.this.cacheReady) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        RemoteConfigUtil.logStartupCost("start_parse_json", -1L);
                        ConcurrentHashMap<String, FullValue> parseConfigsConcurrent = MUtils.parseConfigsConcurrent(bArr);
                        for (Map.Entry<String, FullValue> entry : parseConfigsConcurrent.entrySet()) {
                            entry.getValue().setBackup(true);
                        }
                        RemoteConfigUtil.logStartupCost("finish_parse_json", elapsedRealtime);
                        configCallback.onDone();
                        // The backup map is published before cacheReady turns true, so a reader
                        // that passes the fast path already sees the new map.
                        MmkvConfigCache.this.backupCache = parseConfigsConcurrent;
                        MmkvConfigCache.this.cacheReady.set(true);
                    }
                }
            });
        }
    }

    /**
     * z marks the cold-start completeness check from refresh(). That caller already holds
     * saveLock, so the file lock is taken and released here only when z is false. A null or empty
     * map takes no lock and wipes the store.
     */
    private synchronized void saveToKv(Map<String, FullValue> map, boolean z) {
        String str;
        FullValue value;
        if (map != null && SafeCollections.size(map) > 0) {
            // A cold-start rewrite is skipped once an update has marked the cache as updating, so
            // it cannot overwrite newer configs.
            if (this.cacheUpdating.get() && z) {
                Logger2.info(TAG, "saveToKv cold start has update success");
                reportColdStartNoSave(false);
                return;
            }
            synchronized (this.saveFlagLock) {
                // Exposed through getSaveFlagLock so other code can read this flag and the save
                // state together.
                this.updatingDuringProcess = true;
            }
            if (!z) {
                this.saveLock.createProcessLock();
            }
            // Status "0" is written before any key changes. If the process dies mid-save,
            // refresh() sees a status other than "1" and rechecks completeness.
            Initializer.getMyMMKV().put("save_config_status", "0");
            String[] oldKeys = this.kvStore.getAllKeys();
            if (oldKeys != null) {
                for (String str3 : oldKeys) {
                    // Keys missing from the new map are removed first, so the key-count check
                    // below can compare directly with the map size.
                    if (str3 != null && !map.containsKey(str3)) {
                        this.kvStore.remove(str3);
                        Logger2.debug(TAG, "remove key: " + str3);
                    }
                }
            }
            HashSet hashSet = new HashSet();
            int writeKvNum = 0;
            for (Map.Entry<String, FullValue> entry : map.entrySet()) {
                if (entry != null && (str = entry.getKey()) != null && (value = entry.getValue()) != null) {
                    String json = GsonUtil.toJson(value);
                    // Only entries whose JSON differs from the stored string are rewritten.
                    // writeKvNum counts those writes, not the map size.
                    if (!Objects.equals(json, this.kvStore.get(str, null))) {
                        int writeKv = writeKv(str, json);
                        if (writeKv != 0) {
                            hashSet.add(String.valueOf(writeKv));
                        }
                        writeKvNum++;
                    }
                }
            }
            MMKVWriteReadRecord.getConfigInstance().reportWriteErrorCodes(hashSet);
            MMKVWriteReadRecord.getConfigInstance().reportWrite();
            String[] allKeys = this.kvStore.getAllKeys();
            long length = allKeys == null ? 0 : allKeys.length;
            long configSize = SafeCollections.size(map);
            reportSaveSuccess(configSize, length, writeKvNum, z);
            Logger2.info(TAG, "saveToKv mmkv writeKvNum: " + writeKvNum + " configSize: " + configSize + " mmkv size: " + length);
            // The save counts as complete only when the stored key count equals the config count.
            // For example, 500 configs with 498 stored keys is a failure.
            if (configSize == length) {
                Logger2.info(TAG, "saveToKv mmkv success");
                Initializer.getMyMMKV().put("save_config_status", "1");
                MMKVFileErrorHelper.getInstance().removeErrorInfo(KV_NAME);
                // Other processes are told of the success after a prior failure here or after any
                // cold-start check. Their receivers clear their own saveFailed.
                if (this.saveFailed || z) {
                    Logger2.info(TAG, "saveToKv mmkv success, isColdStartCheck: " + z);
                    saveFailedReport(z);
                    sendSuccessBroadcast();
                }
                this.saveFailed = false;
                if (!z) {
                    Logger2.info(TAG, "saveToKv mmkv release lock isSuccess: " + this.saveLock.releaseLock());
                }
            } else {
                MMKVFileErrorHelper.getInstance().updateErrorInfo(KV_NAME, 0);
                reportSaveFailed(configSize, length, writeKvNum, z);
                setSaveFailed(z);
            }
        } else {
            // A null or empty map clears the whole store.
            this.kvStore.clear();
        }
    }

    private void setSaveFailed(boolean z) {
        synchronized (this.fileLoaded) {
            // Resetting fileLoaded makes the next errored read reload the local file rather than
            // keep an older parsed copy.
            this.fileLoaded.set(false);
        }
        registerCheckListener();
        this.saveFailed = true;
        if (!z) {
            Logger2.info(TAG, "setSaveFailed mmkv release lock isSuccess: " + this.saveLock.releaseLock());
        }
        Initializer.getMyMMKV().put("save_config_status", SAVE_STATUS_FAILED);
    }

    private int writeKv(String str, String str2) {
        // Each write is retried once. A code of 0 means success, and any other value is the error
        // code of the retry.
        int writeKvAttempt = writeKvAttempt(str, str2, false);
        if (writeKvAttempt == 0) {
            return 0;
        }
        // After both attempts fail, the store is flagged with code 4 so reads fall back to the
        // local file.
        MMKVFileErrorHelper.getInstance().updateErrorInfo(KV_NAME, 4);
        return writeKvAttempt;
    }

    private int writeKvAttempt(String str, String str2, boolean z) {
        MMKVDataWithCode encodeStringWithCode = this.kvStore.encodeStringWithCode(str, str2);
        MMKVWriteReadRecord.getConfigInstance().updateWriteRecord(encodeStringWithCode, z);
        if (encodeStringWithCode.isPutDataState()) {
            return 0;
        }
        Logger2.info(TAG, "writeMMKV key: %s is not success, code: %s, isRetry: %s", str, Integer.valueOf(encodeStringWithCode.getCode()), Boolean.valueOf(z));
        if (!z) {
            // Recursion stops here because the retry call passes true.
            return writeKvAttempt(str, str2, true);
        }
        return encodeStringWithCode.getCode();
    }

    private void sendSuccessBroadcast() {
        String str = PddActivityThread.currentPackageName() + ".config_check";
        Logger2.info(TAG, "sendSuccessBroadCast");
        BroadcastUtils.sendBroadcast2(new Intent().setAction(str).setPackage(PddActivityThread.currentPackageName()).putExtra("check_mmkv_success", true));
    }

    private void registerCheckListener() {
        // The receiver is registered at most once per instance. Its action, package name plus
        // ".config_check", matches the one sent by sendSuccessBroadcast.
        if (this.checkReceiverRegistered) {
            return;
        }
        this.checkReceiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SafeCollections.getPackageName(Foundation.instance().app()) + ".config_check");
        BroadcastUtils.registerBroadcast(new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                boolean booleanExtra = intent.getBooleanExtra("check_mmkv_success", false);
                Logger2.info(MmkvConfigCache.TAG, "registerCheckListener isSuccess: " + booleanExtra);
                if (booleanExtra) {
                    MmkvConfigCache.this.saveFailed = false;
                }
            }
        }, intentFilter);
    }

    private void saveFailedReport(boolean z) {
        HashMap hashMap = new HashMap();
        SafeCollections.put((Map) hashMap, (Object) "is_retry", (Object) "false");
        SafeCollections.put((Map) hashMap, (Object) "is_cold_start_check", (Object) (z + ""));
        Logger2.info(TAG, "saveFailedReport strMap: " + hashMap);
        MReporter.reportErrorDetail(ErrorCode.ConfigMMKVError.code, "fail update success", "", hashMap);
    }

    private void reportSaveFailed(long j, long j2, long j3, boolean z) {
        Object obj;
        HashMap hashMap = new HashMap();
        SafeCollections.put((Map) hashMap, (Object) "update_config_size", (Object) Long.valueOf(j));
        SafeCollections.put((Map) hashMap, (Object) "mmkv_size", (Object) Long.valueOf(j2));
        SafeCollections.put((Map) hashMap, (Object) "write_size", (Object) Long.valueOf(j3));
        HashMap hashMap2 = new HashMap();
        SafeCollections.put((Map) hashMap2, (Object) "is_retry", (Object) "false");
        SafeCollections.put((Map) hashMap2, (Object) "is_cold_start_check", (Object) (z + ""));
        // Zero-pad the write count to four digits for the tag value
        if (j3 < 10) {
            // For example, 7 becomes "0007" and 42 becomes "0042". Counts of 1000 or more, such as
            // 12345, are kept unpadded.
            obj = "000" + j3;
        } else if (j3 < 100) {
            obj = "00" + j3;
        } else if (j3 < 1000) {
            obj = "0" + j3;
        } else {
            obj = j3 + "";
        }
        SafeCollections.put((Map) hashMap2, (Object) "tag_write_size", obj);
        SafeCollections.put((Map) hashMap2, (Object) "type", (Object) "save_failed_config_report");
        Logger2.info(TAG, "saveFailedCmtReport longMap: " + hashMap + " tagMap: " + hashMap2);
        ReportUtils.immediatelyReportPmm(11096L, hashMap2, null, hashMap);
        ReportUtils.immediatelyReportPmm(91576L, hashMap2, null, hashMap);
    }

    private void reportSaveSuccess(long j, long j2, long j3, boolean z) {
        HashMap hashMap = new HashMap();
        SafeCollections.put((Map) hashMap, (Object) "update_config_size", (Object) Long.valueOf(j));
        SafeCollections.put((Map) hashMap, (Object) "mmkv_size", (Object) Long.valueOf(j2));
        SafeCollections.put((Map) hashMap, (Object) "write_size", (Object) Long.valueOf(j3));
        HashMap hashMap2 = new HashMap();
        SafeCollections.put((Map) hashMap2, (Object) "is_retry", (Object) "false");
        SafeCollections.put((Map) hashMap2, (Object) "is_cold_start_check", (Object) (z + ""));
        SafeCollections.put((Map) hashMap2, (Object) "type", (Object) "save_config_report");
        Logger2.info(TAG, "saveCmtReport longMap: " + hashMap + " tagMap: " + hashMap2);
        ReportUtils.immediatelyReportPmm(11096L, hashMap2, null, hashMap);
        ReportUtils.immediatelyReportPmm(91576L, hashMap2, null, hashMap);
    }

    private void reportColdStartNoSave(boolean z) {
        HashMap hashMap = new HashMap();
        SafeCollections.put((Map) hashMap, (Object) "is_multi_process", (Object) (z + ""));
        Logger2.info(TAG, "coldStartCheckNoUpdateReport strMap: " + hashMap);
        MReporter.reportErrorDetail(ErrorCode.ColdStartNoCheckError.code, "cold start check no save", "", hashMap);
    }

    private boolean isCacheEnabled() {
        // Once enabled, the value stays true without asking CvvManager again. Until then every
        // call rechecks it.
        if (this.cacheEnabled) {
            return true;
        }
        boolean isCvvChanged = CvvManager.get().isCvvChanged();
        this.cacheEnabled = isCvvChanged;
        return isCvvChanged;
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public String get(String str, String str2) {
        FullValue fullValue;
        try {
            String curCv = CvvManager.get().getCurCv();
            if (isCacheEnabled()) {
                FullValue fullValue2 = getFullValue(str);
                if (fullValue2 == null) {
                    GetValueReporter.getReportGetConfigValue().reportGetConfig(str, null, str2, curCv);
                    return str2;
                }
                String curVal = fullValue2.getCurVal();
                GetValueReporter.getReportGetConfigValue().reportGetConfig(str, fullValue2, str2, curCv);
                return curVal;
            }
            // With the cache not yet enabled, the source depends on the two versions. An empty
            // backup version means only MMKV is used, and an empty current version means only the
            // backup cache is used.
            String backupCvv = CvvManager.get().getBackupCvv();
            String curCVV = CvvManager.get().getCurCVV();
            Logger2.info(TAG, "config not updated, key: %s, backupCvv: %s, curCvv: %s", str, backupCvv, curCVV);
            if (TextUtils.isEmpty(backupCvv)) {
                FullValue fullValueFromMmkv = getFullValueFromMmkv(str, false);
                if (fullValueFromMmkv != null && fullValueFromMmkv.meetAppVerLimit()) {
                    String curVal2 = fullValueFromMmkv.getCurVal();
                    GetValueReporter.getReportGetConfigValue().reportGetConfig(str, fullValueFromMmkv, str2, curCv);
                    return curVal2;
                }
                GetValueReporter.getReportGetConfigValue().reportGetConfig(str, null, str2, curCv);
                return str2;
            }
            if (TextUtils.isEmpty(curCVV)) {
                fullValue = SafeCollections.get(getBackupCache(), str);
                if (fullValue == null) {
                    GetValueReporter.getReportGetConfigValue().reportGetConfig(str, null, str2, curCv);
                    return str2;
                }
                String curVal3 = fullValue.getCurVal();
                GetValueReporter.getReportGetConfigValue().reportGetConfig(str, fullValue, str2, curCv);
                return curVal3;
            }
            // The versions are compared as strings. A larger backup version prefers the backup
            // cache and falls back to MMKV. Otherwise MMKV is preferred and the backup cache is
            // the fallback.
            if (backupCvv.compareTo(curCVV) > 0) {
                FullValue fullValue3 = SafeCollections.get(getBackupCache(), str);
                if (fullValue3 == null) {
                    fullValue3 = getFullValueFromMmkv(str, false);
                }
                if (fullValue3 != null && fullValue3.meetAppVerLimit()) {
                    String curVal4 = fullValue3.getCurVal();
                    GetValueReporter.getReportGetConfigValue().reportGetConfig(str, fullValue3, str2, curCv);
                    return curVal4;
                }
                GetValueReporter.getReportGetConfigValue().reportGetConfig(str, null, str2, curCv);
                return str2;
            }
            FullValue fullValueFromMmkv2 = getFullValueFromMmkv(str, false);
            if (fullValueFromMmkv2 != null && fullValueFromMmkv2.meetAppVerLimit()) {
                String curVal5 = fullValueFromMmkv2.getCurVal();
                GetValueReporter.getReportGetConfigValue().reportGetConfig(str, fullValueFromMmkv2, str2, curCv);
                return curVal5;
            }
            fullValue = SafeCollections.get(getBackupCache(), str);
            if (fullValue == null) {
                GetValueReporter.getReportGetConfigValue().reportGetConfig(str, null, str2, curCv);
                return str2;
            }
            String curVal6 = fullValue.getCurVal();
            GetValueReporter.getReportGetConfigValue().reportGetConfig(str, fullValue, str2, curCv);
            return curVal6;
        } catch (Throwable th) {
            Logger2.error(TAG, "read config error. " + SafeCollections.getMessage(th));
            GetValueReporter.getReportGetConfigValue().reportGetConfig(str, null, str2, null);
            return str2;
        }
    }

    private void loadFileData(boolean z) {
        // Double-checked on fileLoaded, so concurrent errored reads parse the file at most once
        // until the flag is reset.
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
                if (parseConfigs.isEmpty()) {
                    // An empty parse or a missing file still sets fileLoaded. The file is not read
                    // again until clearCache or setSaveFailed resets the flag.
                    setLocalDataLoaded(false);
                    this.fileLoaded.set(true);
                    MMKVWriteReadRecord.getConfigInstance().reportLoadData(false, "parse local config empty", z, false, currentTimeMillis, currentThreadTimeMillis);
                    return;
                } else {
                    MMKVWriteReadRecord.getConfigInstance().reportLoadData(true, "", z, false, currentTimeMillis, currentThreadTimeMillis);
                    // The new map is swapped in under the cacheReady monitor so readers waiting in
                    // getValueCache get the complete map.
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
                MMKVWriteReadRecord.getConfigInstance().reportLoadData(false, "local config no data", z, true, currentTimeMillis, currentThreadTimeMillis);
                return;
            }
        }
        Logger2.info(TAG, "loadFileData end load data");
    }

    private void setLocalDataLoaded(boolean z) {
        this.localDataLoaded = z;
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public Map<String, String> parse(byte[] bArr) {
        Map<String, String> calculateChangedConfigs;
        // Old values must be captured before valueCache is replaced, or the change set would
        // compare the new configs with themselves.
        Map<String, String> mmkvConfigMap = getMmkvConfigMap();
        Map parseConfigs = MUtils.parseConfigs(bArr);
        synchronized (this.cacheReady) {
            this.cacheReady.set(false);
            this.valueCache = new ConcurrentHashMap<>(parseConfigs);
            this.cacheReady.set(true);
        }
        saveToKv(parseConfigs, false);
        // Set after saving so the next getFullValue keeps this cache even though the shared update
        // time has changed.
        this.currentProcessUpdated = true;
        calculateChangedConfigs = MUtils.calculateChangedConfigs(mmkvConfigMap, parseConfigs);
        return calculateChangedConfigs;
    }

    private Map<String, String> getMmkvConfigMap() {
        Map<String, String> hashMap = new HashMap();
        String[] allKeys = this.kvStore.getAllKeys();
        if (allKeys == null) {
            return hashMap;
        }
        for (String str : allKeys) {
            // Values are read back through RemoteConfig rather than as the stored JSON, so they
            // are in the same form the change calculation expects.
            SafeCollections.put((Map) hashMap, (Object) str, (Object) RemoteConfig.instance().get(str, null));
        }
        return hashMap;
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public boolean clear() {
        clearCache();
        this.kvStore.clear();
        return true;
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public boolean isInitDone() {
        // Only the main and titan processes report init as done.
        return MUtils.isMainProcess() || MUtils.isTitanProcess();
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public void markInitDone() {
        // Processes other than the main one drop their cached values, so later reads go to MMKV
        // again.
        if (!MUtils.isMainProcess()) {
            getValueCache().clear();
        }
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public void refresh() {
        Runnable runnable = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Map parseConfigs;
                // isValid is false when the lock could not be taken. The check is then skipped and
                // reported as a multi-process case.
                MmkvConfigCache.this.saveLock.createProcessLockNotWait();
                if (!MmkvConfigCache.this.saveLock.isLocked()) {
                    Logger2.info(MmkvConfigCache.TAG, "fileLock is not valid");
                    MmkvConfigCache.this.reportColdStartNoSave(true);
                    return;
                }
                // A missing status defaults to "1", so the check runs only after a save left
                // status "0" or "-1".
                if (SafeCollections.equals("1", (Object) Initializer.getMyMMKV().get("save_config_status", "1"))) {
                    Logger2.warn(MmkvConfigCache.TAG, "checkMMKVConfigCompleteness has success");
                    MmkvConfigCache.this.saveLock.releaseLock();
                    return;
                }
                byte[] loadData = LocalConfigStoreImpl.get().loadData(true);
                parseConfigs = MUtils.parseConfigs(loadData);
                synchronized (MmkvConfigCache.this.cacheReady) {
                    MmkvConfigCache.this.cacheReady.set(false);
                    // The cache is replaced with the local file contents before the key counts are
                    // compared, whether or not MMKV is rewritten.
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
                    // MMKV is rewritten only when it holds fewer keys than the local file. Equal
                    // or larger counts leave it as is.
                    if (allKeys == null || allKeys.length < localSize) {
                        MmkvConfigCache.this.saveToKv(parseConfigs, true);
                    }
                }
                // Every path through this task releases the file lock it acquired.
                MmkvConfigCache.this.saveLock.releaseLock();
            }
        };
        // Under this experiment the check runs 500 ms later instead of as soon as the compute pool
        // takes it.
        if (AbTestPure.isPureAbTest("config_enable_delay_check_mmkv")) {
            Logger2.info(TAG, "enable delay check config mmkv completeness");
            ThreadPool.getInstance().delayTask(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", runnable, 500L);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", runnable);
        }
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public void setCacheUpdateStatus(boolean z) {
        this.cacheUpdating.set(z);
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public boolean getIsUpdatingDuringProcess() {
        return this.updatingDuringProcess;
    }

    @Override // com.valdanor.pinduoduo.arch.config.provider.ConfigProviderApi
    public Object getSaveFlagLock() {
        return this.saveFlagLock;
    }
}
