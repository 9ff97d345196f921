/*
 * Keeps one set of remote config values, chosen by isAb, in three layers: a key-value store
 * reached through mmkv, an AES-encrypted JSON file saved through LocalInfoUtil, and an in-memory
 * map of suppliers. respondMigrateHandle writes a response into the store and the file, either in
 * full or as an increment. It then refreshes the memory map and stamps updateTimeKey. getAbValue
 * compares that stamp with cacheUpdateTime and clears the memory map when they differ, then reads
 * from memory and then from the store. When the store is disabled or a read fails, loadDataToCache
 * decrypts the file, rewrites the store from it in the background, and fills the memory map on a
 * pool thread.
 */
package com.valdanor.pinduoduo.arch.config.internal.pair;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.cache.VersionCache;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalFileInfo;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.report.UpdateReporter;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.SecretKeySpec;

/**
 * T is the parsed value type built by createSupplier. isAb, migrateKey, updateTimeKey, cacheHelper
 * and perfTracker are never assigned here, so a subclass must set them before the methods that
 * read them run.
 */
public abstract class BaseStore<T> {
    protected boolean isAb;
    private static final String TAG = "PinRC.BaseStore";
    /**
     * In-memory cache of parsed values keyed by config key. getAbValue clears it whenever the
     * stamp under updateTimeKey differs from cacheUpdateTime. It is refilled lazily on reads, by
     * saveDataToCache after an update, or from the local file.
     */
    private final Map<String, Supplier<T>> valueCacheMap = new ConcurrentHashMap<>();
    /**
     * Becomes true once a file load has been tried, even if the file held no data, and is reset
     * only when the update stamp changes. It is also the monitor that serialises cache clears,
     * file loads and cache refreshes.
     */
    private final AtomicBoolean loadingFlag = new AtomicBoolean();
    private Supplier<MyMMKV> mmkv;
    protected String migrateKey;
    protected String updateTimeKey;
    protected VersionCache cacheHelper;
    /**
     * Update stamp that the memory cache was built against; it starts empty and is adopted from
     * the store in getAbValue.
     */
    protected String cacheUpdateTime = "";
    /**
     * Set while fullUpdateStoreMMKV runs, so that an asyncUpdateMMKV task queued meanwhile skips
     * its rewrite.
     */
    private boolean updating = false;
    /**
     * Guarded by saveFlagLock. It is set at the start of respondMigrateHandle and is cleared at
     * the end only when RemoteConfig reports no migrate status for this kind.
     */
    protected boolean isUpdating;
    protected final Object saveFlagLock = new Object();
    public final Object updateTimeLock = new Object();
    protected FileLockHelper perfTracker;
    /**
     * Last map decoded from the local file, which may be null after a failed parse; getAbValue
     * falls back to it when both the store and the memory cache miss.
     */
    private Map<String, String> fileDataMap = new HashMap<>();
    /**
     * Whether processAllKeys finished filling the cache from the file; it is only passed on to
     * reportCacheState.
     */
    private boolean cacheLoaded;

    /**
     * The subclass hook runs here, before any subclass field initialisers, so createMmkvSupplier
     * must not depend on subclass fields.
     */
    public BaseStore() {
        if (mmkv == null) {
            mmkv = createMmkvSupplier();
        }
    }

    /**
     * Applies one config response. With isIncrement false, dataMap replaces the whole store and
     * file. Otherwise the keys in deleteList are removed and non-empty entries of dataMap are
     * written. Returns the store handle plus the keys removed or written. Failures are caught and
     * reported, and the update stamp is still written afterwards. Example: deleteList {a} and
     * dataMap {b:1, c:""} return {a, b}, because c has an empty value.
     */
    public synchronized Pair<Supplier<MyMMKV>, Set<String>> respondMigrateHandle(boolean isAB, Map<String, String> dataMap, Set<String> deleteList, boolean isIncrement, String version) {
        Logger2.info(TAG, "[respondMigrateHandle] isAb: %s", isAB);
        if (mmkv == null) {
            mmkv = createMmkvSupplier();
        }
        Set<String> ret = new HashSet<>();
        try {
            synchronized (saveFlagLock) {
                isUpdating = true;
            }
            Logger2.info(TAG, "[respondMigrateHandle] isIncrement: %s, mValueCacheMapSize: %s", isIncrement, valueCacheMap.size());
            // Records the migrate flag in the shared store before any data is written, so it is
            // set even if the write below fails.
            Initializer.getMyMMKV().putBoolean(migrateKey, true);
            UpdateReporter.reportSaveStart(isAB);
            if (!isIncrement) {
                long start = System.currentTimeMillis();
                // isNet true skips the version check in fullUpdateStoreMMKV, so a set is always
                // returned here rather than null.
                ret = fullUpdateStoreMMKV(dataMap, true, getVersion());
                fullSaveFile(dataMap, version);
                Logger2.info(TAG, "[respondMigrateHandle] cost time: %s", System.currentTimeMillis() - start);
            } else {
                // The old file content is merged with the increment so the file stays a full
                // snapshot. The result is null when the file is missing, empty or unreadable.
                Map<String, String> localDataMap = loadLocalDataMap();
                boolean isMapEmpty = isMapEmpty(localDataMap);
                for (String s : deleteList) {
                    mmkv.get().remove(s);
                    if (!isMapEmpty) {
                        localDataMap.remove(s);
                    }
                    ret.add(s);
                }
                Set<String> errorCodeSet = new HashSet<>();
                for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                    if (entry == null || TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                        continue;
                    }

                    ret.add(entry.getKey());
                    int errorCode = writeKv(entry.getKey(), entry.getValue());
                    if (errorCode != 0) {
                        errorCodeSet.add(String.valueOf(errorCode));
                    }

                    if (!isMapEmpty) {
                        localDataMap.put(entry.getKey(), entry.getValue());
                    }
                }
                reportChangedKeys(errorCodeSet);
                // With no old snapshot the file is not rewritten, because writing localDataMap
                // would store only what the increment touched.
                if (!isMapEmpty) {
                    fullSaveFile(localDataMap, version);
                }
            }
            // The cache is updated under loadingFlag so it cannot interleave with a file load or a
            // clear in getAbValue.
            if (cacheHelper.isOpenCache()) {
                synchronized (loadingFlag) {
                    saveDataToCache(dataMap, deleteList, isIncrement);
                }
            }
        } catch (Throwable throwable) {
            Logger2.error(TAG, "[respondMigrateHandle] exception", throwable);
            HashMap<String, String> errorData = new HashMap<>();
            SafeCollections.put(errorData, "report_error", SafeCollections.getMessage(throwable));
            ReportUtils.immediatelyReportPmm(10465L, null, errorData, null);
            UpdateReporter.reportUpdateFail(isAB, null, SafeCollections.getMessage(throwable), "save_error", false);
        }

        // Only full updates report the response size and compare it against the store's key count.
        if (!isIncrement) {
            HashMap<String, String> data = new HashMap<>();
            SafeCollections.put(data, "ab_response_size", "" + SafeCollections.size(dataMap));
            HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put(tags, "type", "save_ab_report");
            SafeCollections.put(tags, "is_ab", "" + isAB);
            ReportUtils.immediatelyReportPmm(11096L, tags, data, null);
            ReportUtils.immediatelyReportPmm(91576L, tags, data, null);
            checkStoreStatus(dataMap, isAB);
        }
        // A fresh stamp that differs from cacheUpdateTime makes the next getAbValue clear the
        // memory cache and adopt this stamp.
        synchronized (updateTimeLock) {
            long saveMMKVUpdateTime = System.currentTimeMillis();
            Logger2.info(TAG, "[respondMigrateHandle] cacheUpdateTime: %s, saveMMKVUpdateTime: %s", cacheUpdateTime, saveMMKVUpdateTime);
            Initializer.getMyMMKV().put(updateTimeKey, String.valueOf(saveMMKVUpdateTime));
        }
        synchronized (saveFlagLock) {
            // The migrate status is checked with 1 for ab and 3 otherwise; while it holds,
            // isUpdating stays true.
            if (!RemoteConfig.getMigrateStatus(isAB ? 1 : 3)) {
                isUpdating = false;
            }
        }
        Logger2.info(TAG, "[respondMigrateHandle] end, response map size: %s, mValueCacheMap size: %s, isAb: %s, isIncrement: %s",
                dataMap.entrySet().size(), SafeCollections.size(valueCacheMap), isAB, isIncrement);
        return new Pair<>(mmkv, ret);
    }

    /**
     * Incremental updates first drop the deleted keys. Both modes then put a fresh supplier for
     * each key in dataMap, so a full update adds and replaces entries but keeps cached keys that
     * are absent from dataMap.
     */
    private void saveDataToCache(Map<String, String> dataMap, Set<String> deleteList, boolean isIncrement) {
        if (isIncrement) {
            for (String key : deleteList) {
                if (TextUtils.isEmpty(key)) {
                    Logger2.warn(TAG, "[saveDataToCache] dataMap key is empty");
                    continue;
                }
                valueCacheMap.remove(key);
            }
            parseStringMap(dataMap, valueCacheMap);
            Logger2.info(TAG, "[saveDataToCache] Increment update cache, mValueCacheMap size: %s", SafeCollections.size(valueCacheMap));
        } else {
            parseStringMap(dataMap, valueCacheMap);
            Logger2.info(TAG, "[saveDataToCache] full update cache, mValueCacheMap size: %s", SafeCollections.size(valueCacheMap));
        }
    }

    /**
     * Only empty keys are skipped; an empty value still gets a supplier from createSupplier.
     */
    private void parseStringMap(Map<String, String> dataMap, Map<String, Supplier<T>> valueCacheMap) {
        for (String key : dataMap.keySet()) {
            if (TextUtils.isEmpty(key)) {
                Logger2.warn(TAG, "[parseStringMap] dataMap key is empty");
                continue;
            }
            String value = SafeCollections.get(dataMap, key);
            Supplier<T> item = createSupplier(key, value);
            SafeCollections.put(valueCacheMap, key, item);
        }
    }

    private boolean isMapEmpty(Map<String, String> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Returns null when the file yields no text; otherwise it returns the Gson result, which may
     * itself be null or empty. Both empty cases are reported only when GrayUtils enables it.
     */
    private Map<String, String> loadLocalDataMap() {
        String dataStr = loadLocalFile();
        boolean isReportEmpty = GrayUtils.isReportLocalFileEmptyInGray();
        if (TextUtils.isEmpty(dataStr)) {
            if (isReportEmpty) {
                reportLocalDataError("update load local data empty");
            }
            return null;
        }
        Map<String, String> map = GsonUtil.fromJson(dataStr, new TypeToken<Map<String, String>>() {
        }.getType());
        if (isReportEmpty && (map == null || map.isEmpty())) {
            reportLocalDataError("parse load old data empty");
        }
        return map;
    }


    /**
     * Serialises the whole map to JSON and saves its bytes with the version through LocalInfoUtil
     * under a fixed name for this kind. It then clears "BS" entries in the mango directory and
     * removes useless files. A save failure is reported and logged only, and the store writes
     * already made stay in place.
     */
    private void fullSaveFile(Map<String, String> allData, String version) {
        String rawData = GsonUtil.toJson(allData);
        if (TextUtils.isEmpty(rawData)) {
            Logger2.warn(TAG, "[fullSaveFile] rawData is empty");
            return;
        }
        try {
            LocalInfoUtil.saveData(isAb ? "187EF4436122D1CC2F40DC2B92F0EBA0" : "B0AB0254BD58EB87EAEE3172BA49FEFB", rawData.getBytes(), version);
            StorageUtils.clearDir(getDir(), "BS");
            LocalInfoUtil.deleteUselessFiles();
            Logger2.info(TAG, "[fullSaveFile] use new file, is ab file: %s", isAb);
        } catch (IOException e) {
            reportSaveError(e.getMessage());
            Logger2.error(TAG, "[fullSaveFile] saveFile full update exception: ", e);
        }
    }

    /**
     * After a full write, the store's key count should equal the response size. A mismatch is
     * reported with both sizes; a match, or a null key array, calls the subclass reloadCache.
     * Example: 120 stored keys against 118 in the response reports save_failed_ab_report.
     */
    private void checkStoreStatus(Map<String, String> map, boolean isAb) {
        String[] mmkvKeys = mmkv.get().getAllKeys();
        if (mmkvKeys != null && mmkvKeys.length != SafeCollections.size(map)) {
            Logger2.info(TAG, "[checkStoreStatus] mmkv size: %s, response size: %s", mmkvKeys.length, SafeCollections.size(map));
            reportErrorCode(0);
            HashMap<String, String> data = new HashMap<>();
            SafeCollections.put(data, "ab_mmkv_size", mmkvKeys.length + "");
            SafeCollections.put(data, "ab_response_size", SafeCollections.size(map) + "");
            HashMap<String, String> tags = new HashMap<>();
            SafeCollections.put(tags, "type", "save_failed_ab_report");
            SafeCollections.put(tags, "is_ab", isAb + "");
            SafeCollections.put(tags, "is_retry", "false");
            ReportUtils.immediatelyReportPmm(11096, tags, data, null);
            ReportUtils.immediatelyReportPmm(91576, tags, data, null);
        } else {
            reloadCache();
        }
    }

    /**
     * Makes the store mirror responseDataMap while holding perfTracker's process lock. Keys absent
     * from the map are removed, and each non-empty value that differs from the stored one is
     * written. Returns the removed and written keys. It returns null when a file-based call (isNet
     * false) finds getVersion above version. Example: store {a:1, b:2} and map {b:2, c:3} remove
     * a, skip b and write c, returning {a, c}.
     */
    private synchronized Set<String> fullUpdateStoreMMKV(Map<String, String> responseDataMap, boolean isNet, long version) {
        if (isNet) {
            perfTracker.createProcessLock();
        } else {
            perfTracker.createProcessLockNotWait();
        }

        // The version check runs only after the lock is taken, and the lock is released before
        // returning null.
        if (!isNet && getVersion() > version) {
            perfTracker.releaseLock();
            return null;
        }

        // Lets a queued asyncUpdateMMKV see that a rewrite is in progress and stop.
        updating = true;
        String[] mmkvKeys = mmkv.get().getAllKeys();
        int removeCount = 0;
        Set<String> ret = new HashSet<>();
        if (mmkvKeys != null) {
            Logger2.info(TAG, "[fullUpdateStoreMMKV] mmkv key size: %s, responseMap size: %s", mmkvKeys.length, SafeCollections.size(responseDataMap));
            for (String key : mmkvKeys) {
                if (key == null || responseDataMap.containsKey(key)) {
                    continue;
                }
                mmkv.get().remove(key);
                ret.add(key);
                removeCount++;
            }
        }
        Logger2.info(TAG, "[fullUpdateStoreMMKV] remove mmkv key num: %s, isAb: %s, isNetUpdate: %s", removeCount, isAb, isNet);
        Set<String> errorCodeSet = new HashSet<>();
        int writeKvNum = 0;
        for (Map.Entry<String, String> entry : responseDataMap.entrySet()) {
            if (entry == null) {
                continue;
            }

            String key = entry.getKey();
            String value = entry.getValue();

            // Values equal to what is already stored are skipped, so they are neither rewritten
            // nor counted in the result.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value) || TextUtils.equals(value, mmkv.get().get(key, null))) {
                continue;
            }

            int errorCode = writeKv(key, value);
            if (errorCode != 0) {
                errorCodeSet.add(String.valueOf(errorCode));
            }
            ret.add(key);
            writeKvNum++;
        }
        reportChangedKeys(errorCodeSet);
        Logger2.info(TAG, "[fullUpdateStoreMMKV] writeKvNum: %s", writeKvNum);
        updating = false;
        perfTracker.releaseLock();
        return ret;
    }

    /**
     * Returns 0 on success. Otherwise it reports code 4 once and returns the error code from the
     * retried write.
     */
    private int writeKv(String key, String value) {
        int errorCode = writeMMKV(key, value, false);
        if (errorCode == 0) {
            return 0;
        }
        reportErrorCode(4);
        return errorCode;
    }

    /**
     * Each key gets at most two attempts: a failed first write recurses once with retry true, and
     * the second code is returned whatever it is. checkWriteResult sees every result before it is
     * judged.
     */
    private int writeMMKV(String key, String value, boolean retry) {
        MMKVDataWithCode writeResult = mmkv.get().encodeStringWithCode(key, value);
        checkWriteResult(writeResult, retry);
        if (writeResult.isPutDataState()) {
            return 0;
        }
        Logger2.info(TAG, "[writeMMKV] key: %s is not success, code: %s, isRetry: %s", key, writeResult.getCode(), retry);
        if (!retry) {
            return writeMMKV(key, value, true);
        }
        return writeResult.getCode();
    }

    /**
     * Looks up a key in this order: memory cache, then the store, then the local file and the last
     * decoded file map when the store is disabled or its read fails. Returns null when no
     * non-empty value is found or an exception is thrown.
     */
    public Supplier<T> getAbValue(String key) {
        if (mmkv == null) {
            return null;
        }
        try {
            Supplier<T> ret;
            String updateTimeInMMKV = Initializer.getMyMMKV().get(updateTimeKey, "");
            // A changed stamp means new data was saved, so the whole cache is dropped and
            // loadingFlag is reset to allow another file load.
            if (!TextUtils.equals(cacheUpdateTime, updateTimeInMMKV)) {
                Logger2.info(TAG, "[getAbValue] isAB: %s, cacheUpdateTime: %s, mmkvUpdateTime: %s", isAb, cacheUpdateTime, updateTimeInMMKV);
                synchronized (loadingFlag) {
                    cacheUpdateTime = updateTimeInMMKV;
                    valueCacheMap.clear();
                    loadingFlag.set(false);
                }
            }

            ret = SafeCollections.get(valueCacheMap, key);
            if (ret != null) {
                return ret;
            }
            String value = null;
            boolean isMmkvError = false;
            boolean mmkvDisabled = isMmkvDisabled();
            if (!mmkvDisabled) {
                MMKVDataWithCode mmkvDataWithCode = mmkv.get().decodeStringWithCode(key, null);
                // A failed read sends this call down the file path and flags it as a store error
                // for the load report.
                if (mmkvDataWithCode.isPutDataState()) {
                    value = (String) mmkvDataWithCode.getResponseData();
                    reportCacheState(true, false, false);
                } else {
                    isMmkvError = true;
                    mmkvDisabled = true;
                    Logger2.error(TAG, "[getAbValue] read mmkv failed, key: %s, code: %s", key, mmkvDataWithCode.getCode());
                    reportErrorCode(4);
                }
            }
            // mmkv不可读，加载缓存数据
            if (mmkvDisabled) {
                reportCacheState(false, loadingFlag.get(), cacheLoaded);
                // Loads the file at most once per update stamp; later calls return at once, even
                // before the background fill finishes.
                loadDataToCache(key, isMmkvError);
                ret = SafeCollections.get(valueCacheMap, key);
                if (ret != null) {
                    Logger2.info(TAG, "[getAbValue] mmkv error, %s get value from map: %s", key, ret.get());
                    return ret;
                }
                // mmkv和file同时错误，再尝试一次fileDataMap
                Map<String, String> currentFileDataMap = fileDataMap;
                // Read through a local copy because each file load replaces the field, and a
                // failed parse leaves it null.
                if (currentFileDataMap != null) {
                    String fileData = SafeCollections.get(currentFileDataMap, key);
                    if (!TextUtils.isEmpty(fileData)) {
                        ret = createSupplier(key, fileData);
                        valueCacheMap.put(key, ret);
                        Logger2.info(TAG, "[getAbValue] mmkv error, %s get value from fileDataMap: %s", key, ret.get());
                    }
                }
                return SafeCollections.get(valueCacheMap, key);
            }
            // An empty stored value counts as absent and is not cached.
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            // Locked and rechecked so that two threads missing at once end up with the same cached
            // supplier.
            synchronized (valueCacheMap) {
                if (valueCacheMap.containsKey(key)) {
                    return SafeCollections.get(valueCacheMap, key);
                }
                ret = createSupplier(key, value);
                valueCacheMap.put(key, ret);
                return ret;
            }
        } catch (Throwable throwable) {
            Logger2.error(TAG, "[getAbValue] exception", throwable);
            return null;
        }
    }

    /**
     * Double-checked on loadingFlag so that concurrent misses decode the file only once. The flag
     * is set even when the file is empty, so there is no retry until getAbValue resets it for a
     * new stamp.
     */
    private void loadDataToCache(String key, boolean isMmkvError) {
        if (this.loadingFlag.get()) {
            return;
        }
        synchronized (this.loadingFlag) {
            if (this.loadingFlag.get()) {
                return;
            }
            Logger2.info(TAG, "[loadDataToCache] start load data");
            long loadBeginTime = System.currentTimeMillis();
            long start = SystemClock.currentThreadTimeMillis();
            long version = getVersion();
            String dataStr = this.loadLocalFile();
            boolean isEmptyData = TextUtils.isEmpty(dataStr);
            // 本地文件数据为空，上报加载失败
            if (isEmptyData) {
                reportLoadResult(false, "local data empty", isMmkvError, true, loadBeginTime, start);
                loadingFlag.set(true);
                setCacheLoaded(false);
                Logger2.warn(TAG, "[loadDataToCache] dataStr is empty");
                return;
            }
            Logger2.info(TAG, "[loadDataToCache] get dataStr from file");
            loadFileCache(key, dataStr, isMmkvError, version, loadBeginTime, start);
            this.loadingFlag.set(true);
        }
        Logger2.info(TAG, "[loadDataToCache] end load data");
    }

    /**
     * Decodes the file JSON into fileDataMap. It queues a background rewrite of the store, caches
     * the requested key at once so the caller can return it, and then queues a pool task that
     * caches all keys. The success report comes from that task.
     */
    private void loadFileCache(String key, String dataStr, boolean isMmkvError, long version, long loadBeginTime, long start) {
        fileDataMap = GsonUtil.fromJson(dataStr, new TypeToken<Map<String, String>>() {
        }.getType());
        if (fileDataMap == null || fileDataMap.isEmpty()) {
            Logger2.warn(TAG, "[loadFileCache] fileDataMap is empty");
            setCacheLoaded(false);
            reportLoadResult(false, "parse local data empty", isMmkvError, false, loadBeginTime, start);
            return;
        }

        // 1、向mmkv补齐数据
        asyncUpdateMMKV(fileDataMap, version);

        // 2、将请求的key直接放入缓存
        String fileData = SafeCollections.get(fileDataMap, key);
        if (!TextUtils.isEmpty(fileData)) {
            Supplier<T> ret = createSupplier(key, fileData);
            SafeCollections.put(valueCacheMap, key, ret);
        }

        // 3、fileDataMap中的值全部缓存
        final Map<String, String> loadedDataMap = fileDataMap;
        // Captured so that the task can tell whether the cache was cleared for a newer update
        // before it ran.
        final String loadUpdateTime = cacheUpdateTime;
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#loadFileCache", new Runnable() {
            @Override
            public void run() {
                synchronized (loadingFlag) {
                    // Uses the map read when the task was scheduled, and skips it if the update
                    // time has changed since then.
                    if (!TextUtils.equals(loadUpdateTime, cacheUpdateTime)) {
                        Logger2.warn(TAG, "[loadFileCache] update time changed, skip processAllKeys");
                        return;
                    }
                    Logger2.info(TAG, "[loadFileCache] begin processAllKeys");
                    processAllKeys(loadedDataMap, isMmkvError, loadBeginTime, start);
                    Logger2.info(TAG, "[loadFileCache] end processAllKeys");
                }
            }
        });
    }

    /**
     * Puts a supplier for each key with a non-empty value, replacing entries already cached. It
     * then marks the cache loaded and reports success with the timings taken when the load began.
     */
    private void processAllKeys(Map<String, String> fileDataMap, boolean isMmkvError, long loadBeginTime, long start) {
        for (String currentKey : fileDataMap.keySet()) {
            if (TextUtils.isEmpty(currentKey)) {
                Logger2.warn(TAG, "[processAllKeys] key is empty");
                continue;
            }
            String fileData = SafeCollections.get(fileDataMap, currentKey);
            if (TextUtils.isEmpty(fileData)) {
                continue;
            }
            Supplier<T> ret = createSupplier(currentKey, fileData);
            SafeCollections.put(valueCacheMap, currentKey, ret);
        }
        setCacheLoaded(true);
        reportLoadResult(true, "", isMmkvError, false, loadBeginTime, start);
    }

    private void setCacheLoaded(boolean cacheLoaded) {
        this.cacheLoaded = cacheLoaded;
    }

    /**
     * Refills the store from file data on an io thread, skipped while a full update is running.
     * fullUpdateStoreMMKV drops the write when the stored version is already newer, and
     * checkStoreStatus runs in either case.
     */
    private void asyncUpdateMMKV(final Map<String, String> newDataMap, long version) {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#asyncUpdateMMKV", new Runnable() {
            @Override
            public void run() {
                if (updating) {
                    Logger2.warn(TAG, "[asyncUpdateMMKV] stop");
                    return;
                }
                fullUpdateStoreMMKV(newDataMap, false, version);
                checkStoreStatus(newDataMap, isAb);
            }
        });
    }

    /**
     * Reads a JSON LocalFileInfo holding a file path and key from the base-support store, under a
     * fixed name for this kind. It reads that file and AES-decrypts it with the key's bytes.
     * Returns the text, or null when there is no info or path, decryption fails, or an exception
     * occurs. A file that fails to decrypt is deleted together with its info entry.
     */
    private String loadLocalFile() {
        try {
            MyMMKV baseKv = RemoteConfig.getRcProvider().createKv("base-support", true).get();
            String key = isAb ? "187EF4436122D1CC2F40DC2B92F0EBA0" : "B0AB0254BD58EB87EAEE3172BA49FEFB";
            LocalFileInfo localFileInfo = GsonUtil.fromJson(baseKv.get(key, ""), LocalFileInfo.class);
            if (localFileInfo != null) {
                String fileName = localFileInfo.filePath;
                String secretKey = localFileInfo.key;
                SecretKeySpec decKey = new SecretKeySpec(secretKey.getBytes(), "AES");
                if (fileName != null) {
                    File file = new File(fileName);
                    byte[] data = MUtils.readFileBytes(file);
                    Logger2.info(TAG, "[loadLocalFile] load new data size: %s", data.length);
                    data = MUtils.aesDecryptWithCommonSpec(data, decKey);
                    if (data != null) {
                        return new String(data);
                    } else {
                        Logger2.error(TAG, "[loadLocalFile] decrypt failed, delete file");
                        StorageUtils.deleteFile(file, "BS");
                        baseKv.remove(key);
                    }
                }
            }
        } catch (Exception e) {
            MReporter.reportError(ErrorCode.LoadDataError.code, SafeCollections.getMessage(e), isAb ? "ab" : "exp");
            Logger2.error(TAG, "[loadLocalFile] exception: ", e);
        }
        return null;
    }

    /**
     * True only when LocalInfoUtil names a file for this kind and that file exists with non-zero
     * length; its contents are not read.
     */
    public boolean hasDataFile() {
        String data_file = LocalInfoUtil.getLocalFileName(isAb ? "187EF4436122D1CC2F40DC2B92F0EBA0" : "B0AB0254BD58EB87EAEE3172BA49FEFB");
        if (data_file == null) {
            return false;
        }
        File fixDataFile = new File(data_file);
        boolean hasFile = SafeCollections.exists(fixDataFile) && fixDataFile.length() != 0;
        Logger2.info(TAG, "[hasDataFile] check has data file: %s, isAB: %s", hasFile, isAb);
        return hasFile;
    }

    /**
     * Empties only the key-value store; the memory cache, the file and the update stamp are left
     * as they are.
     */
    public void clear() {
        mmkv.get().clear();
    }

    /**
     * Hold getSaveFlagLock() around this read to see it consistently with respondMigrateHandle.
     */
    public boolean getIsUpdatingStatus() {
        return isUpdating;
    }

    public Object getSaveFlagLock() {
        return saveFlagLock;
    }

    /**
     * App-private mango directory, which fullSaveFile clears of "BS" entries after each save.
     */
    public File getDir() {
        return PddActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
    }

    /**
     * Version of the stored data; fullUpdateStoreMMKV compares it with the version passed with
     * file data.
     */
    public abstract long getVersion();

    /**
     * Turns a raw string into a cached supplier; every entry in the memory cache is built through
     * it.
     */
    public abstract Supplier<T> createSupplier(String key, String value);

    public abstract void reportLocalDataError(String errorMsg);

    public abstract void reportLoadResult(boolean isSuccess, String msg, boolean isMmkvError, boolean uploadAsyncReport, long beginTime, long threadBeginTime);

    public abstract void reportChangedKeys(Set<String> errorCodeSet);

    public abstract void checkWriteResult(MMKVDataWithCode writeResult, boolean retry);

    /**
     * When true, getAbValue skips the store and goes straight to the file path.
     */
    public abstract boolean isMmkvDisabled();

    public abstract void reportCacheState(boolean readFromMmkv, boolean cacheLoadStart, boolean cacheLoaded);

    /**
     * Called only after a full write whose stored key count matches the response size.
     */
    public abstract void reloadCache();

    public abstract void reportErrorCode(int code);

    /**
     * Called from the constructor and respondMigrateHandle; its result is the handle returned to
     * respondMigrateHandle callers.
     */
    public abstract Supplier<MyMMKV> createMmkvSupplier();

    public abstract void reportSaveError(String errMsg);
}
