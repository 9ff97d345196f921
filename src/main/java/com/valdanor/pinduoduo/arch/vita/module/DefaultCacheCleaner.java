/*
 * Frees disk space by uninstalling cached components chosen either by size pressure or by disuse,
 * then reports what was freed. startClean measures the component and root directories. At or above
 * the configured threshold, it picks components until the excess over the target size is covered.
 * Below it, it runs only after enough main-process starts and days since the last clean, and picks
 * components unused for a configured number of days. cleanComponents uninstalls the picks, resets
 * the start counter and clean time in MMKV, and hands one CleanResult to every registered
 * callback. The nested record store is registered first and keeps each cleaned component's size.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanCallback;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanConfig;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanController;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanResult;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessInfo;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.CleanConfigUtils;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultCacheCleaner implements CleanController {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile DefaultCacheCleaner instance;

    private static final String LOG_TAG = "Vita.VitaCleaner";
    private static final String STARTUP_COUNT_KEY = "vita_main_process_startup_count";
    private static final String LAST_CLEAN_TIME_KEY = "vita_last_clean_time";

    /**
     * Callbacks given every clean result in registration order; the record store is always the
     * first entry.
     */
    private final List<CleanCallback> cleanListeners;

    private final CleanConfig cleanConfig;
    /**
     * Holds the main-process start count and last clean time that gate the below-threshold path.
     */
    private final IVitaMMKV mmkv = VitaContext.getModuleProvider().getMmkv();

    private final CleanRecordStore recordStore;

    private DefaultCacheCleaner() {
        cleanListeners = new CopyOnWriteArrayList<>();
        cleanConfig = CleanConfigUtils.getCleanConfig();
        recordStore = new CleanRecordStore();
        // Added before any caller can register, so it receives every result and persists
        // per-component sizes.
        cleanListeners.add(recordStore);
        // It also follows the local components, to drop a record once its component is upgraded
        // or removed.
        VitaContext.getModuleProvider().getLocalComponentRepo().addListener(recordStore);
        // Counted once per process, because the singleton constructor runs once; other processes
        // leave the counter alone. shouldStartClean compares it with the configured cold-start
        // count, and cleanComponents resets it to zero.
        if (ProcessUtils2.isMainProcess()) {
            mmkv.putInt(STARTUP_COUNT_KEY, mmkv.getInt(STARTUP_COUNT_KEY) + 1);
        }
    }

    public static DefaultCacheCleaner getInstance() {
        if (instance == null) {
            synchronized (DefaultCacheCleaner.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from building two instances.
                if (instance == null) {
                    instance = new DefaultCacheCleaner();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the callback for later results; synchronized so the contains check and the add act
     * as one step, keeping a callback from being added twice.
     */
    @Override
    public synchronized void cancelClean(CleanCallback listener) {
        if (!cleanListeners.contains(listener)) {
            cleanListeners.add(listener);
        }
    }

    /**
     * Unregisters the callback; removing one that is not present changes nothing.
     */
    @Override
    public void clearCleanRecord(CleanCallback callback) {
        cleanListeners.remove(callback);
    }

    @Override
    public Map<String, Long> getCleanRecord() {
        return recordStore.getCleanRecord();
    }

    /**
     * 启动清理，listener 非空时会被注册，并在清理结束后收到结果
     *
     * @param listener nullable
     */
    @Override
    public void startClean(CleanCallback listener) {
        // A null listener is allowed; results still go to callbacks already registered.
        if (listener != null) {
            cancelClean(listener);
        }

        // Sizes are in bytes, compared below against config values multiplied by 1,000,000.
        long compSize = FileUtils.getSize(VitaContext.getComponentDir());
        long rootSize = FileUtils.getSize(VitaContext.getVitaDir());
        long totalSize = compSize + rootSize;

        Logger2.info(LOG_TAG, "calculate vita dir size %s, total dir size %s",
                rootSize, totalSize);

        // Over the threshold the clean runs without the start-count and elapsed-day gates.
        // Example: threshold 100, target 60 and 130,000,000 bytes on disk gives diff 70,000,000,
        // the bytes selectComponentsToClean tries to cover. A target above the current size makes
        // diff negative, so nothing is selected.
        if (totalSize >= cleanConfig.getFileThreshold() * 1_000_000L) {
            long diff = totalSize - cleanConfig.getTargetSize() * 1_000_000L;
            Map<String, LocalComponentInfo> compInfoMap = selectComponentsToClean(diff);
            cleanComponents(totalSize, compInfoMap);
        } else {
            // Returning here sends no result, so a listener just registered hears nothing from
            // this call.
            if (!shouldStartClean()) {
                Logger2.info(LOG_TAG, "do not need begin clean");
                return;
            }

            Map<String, LocalComponentInfo> cleanMap = new HashMap<>();
            Iterator compIterator = SafeCollections.iterator(VitaContext.getVitaFileManager().getAllLocalCompInfo());

            while (compIterator.hasNext()) {
                LocalComponentInfo compInfo = (LocalComponentInfo) compIterator.next();
                // Below the threshold there is no size goal: every cleanable component unused for
                // daysWithoutUse days is taken.
                if (isCleanable(compInfo) && isLongTimeNoUse(compInfo, cleanConfig.getDaysWithoutUse())) {
                    SafeCollections.put(cleanMap, compInfo.getCompId(), compInfo);
                }
            }

            // Called even with an empty map, so callbacks still get a zero-size result.
            cleanComponents(totalSize, cleanMap);
        }
    }

    /**
     * 先挑选从未被使用的组件，不够时再挑选长时间未使用的组件，直到可释放的大小达到 diffSize
     */
    private Map<String, LocalComponentInfo> selectComponentsToClean(long diffSize) {
        Map<String, LocalComponentInfo> result = new HashMap<>();
        Iterator infos;

        long cleanedSize = 0L;

        // Zero or negative means the target is already met.
        if (diffSize <= 0L) {
            return result;
        }

        infos = SafeCollections.iterator(VitaContext.getVitaFileManager().getAllLocalCompInfo());

        while (infos.hasNext()) {
            LocalComponentInfo compInfo = (LocalComponentInfo) infos.next();
            // Cleanable components that were not installed recently and have no access record for
            // their installed version are all taken in this pass, with no check against diffSize.
            if (isInstalledRecently(compInfo) || !isCleanable(compInfo)) {
                continue;
            }
            if (VitaContext.getModuleProvider().getAccessRecorder().getByCompIdVersion(compInfo.getCompId(), compInfo.version) != null) {
                continue;
            }

            if (result.containsKey(compInfo.getCompId())) {
                continue;
            }

            // The size is read before anything is uninstalled and only estimates progress toward
            // diffSize.
            long size = VitaContext.getVitaFileManager().getCompFileSize(compInfo.getCompId(),
                    VitaContext.getVitaFileManager().resolveCompPath(compInfo.getCompId()));
            SafeCollections.put(result, compInfo.getCompId(), compInfo);
            cleanedSize += size;
            Logger2.info(LOG_TAG, "comp id : %s is never used, try clean", compInfo.getCompId());
        }

        // The second pass runs only when never-used components fall short.
        if (cleanedSize >= diffSize) {
            return result;
        }

        Iterator accessInfoIterator = SafeCollections.iterator(VitaContext.getModuleProvider().getAccessRecorder().getAll());
        while (accessInfoIterator.hasNext()) {
            VitaAccessInfo accessInfo = (VitaAccessInfo) accessInfoIterator.next();
            LocalComponentInfo compInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(accessInfo.compId);
            // Candidates come from access records and use the exempt-day threshold instead of
            // daysWithoutUse. Components already taken are skipped, so their size is not counted
            // twice.
            if (compInfo != null && isCleanable(compInfo) && isLongTimeNoUse(compInfo, cleanConfig.getExemptDays())) {
                if (!result.containsKey(accessInfo.compId)) {
                    Logger2.info(LOG_TAG, "comp id : %s is long time no used, try clean", accessInfo.compId);
                    long size = VitaContext.getVitaFileManager().getCompFileSize(accessInfo.compId,
                            VitaContext.getVitaFileManager().resolveCompPath(accessInfo.compId));
                    SafeCollections.put(result, accessInfo.compId, compInfo);
                    cleanedSize += size;

                    // Stops as soon as the running total covers the goal; if the records run out
                    // first, a smaller set is returned.
                    if (cleanedSize >= diffSize) {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    private void cleanComponents(long totalSize, Map<String, LocalComponentInfo> compInfoMap) {
        final Map<String, String> compVerInfoMap = new HashMap<>();
        final Map<String, Long> cleanSizeMap = new HashMap<>();

        // Nothing selected: callbacks get a result with zero size and empty maps.
        if (SafeCollections.mapSize(compInfoMap) == 0) {
            Logger2.info(LOG_TAG, "have no comp to do clean");
            CleanResult result = new CleanResult(0L, compVerInfoMap, cleanSizeMap);
            Iterator listenerIterator = SafeCollections.iterator(cleanListeners);
            while (listenerIterator.hasNext()) {
                ((CleanCallback) listenerIterator.next()).onCleanResult(result);
            }
        } else {
            Set<String> compIds = compInfoMap.keySet();
            for (String compId : compIds) {
                // Measured before uninstalling, so the reported size reflects what was on disk.
                long size = VitaContext.getVitaFileManager()
                        .getCompFileSize(compId, VitaContext.getVitaFileManager().resolveCompPath(compId));
                // Only components whose uninstall reports success enter the result maps; the
                // others are left out.
                if (VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(compId).uninstallComp()) {
                    LocalComponentInfo compInfo = SafeCollections.mapGet(compInfoMap, compId);
                    if (compInfo != null) {
                        SafeCollections.put(compVerInfoMap, compId, compInfo.getCompVersion());
                        SafeCollections.put(cleanSizeMap, compId, size);
                    }
                }
            }

            // Reset whenever something was selected, even if every uninstall failed. The
            // below-threshold path then waits again for enough starts and days.
            mmkv.putInt(STARTUP_COUNT_KEY, 0);
            mmkv.putLong(LAST_CLEAN_TIME_KEY, System.currentTimeMillis());

            long compSize = FileUtils.getSize(VitaContext.getComponentDir());
            long rootSize = FileUtils.getSize(VitaContext.getVitaDir());
            // Freed bytes come from re-measuring both directories, not from summing cleanSizeMap.
            // Example: 130,000,000 before and 55,000,000 after gives 75,000,000.
            long actuallyCleanSize = totalSize - (compSize + rootSize);

            Logger2.info(LOG_TAG, "finish clean, current component dir size %s", compSize + rootSize);

            CleanResult result = new CleanResult(actuallyCleanSize, compVerInfoMap, cleanSizeMap);
            Iterator listenerIterator = SafeCollections.iterator(cleanListeners);
            while (listenerIterator.hasNext()) {
                ((CleanCallback) listenerIterator.next()).onCleanResult(result);
            }
        }
    }

    /**
     * True when the main process has started at least coldStartTimes times since the last clean
     * and at least activeDays whole days have passed since it.
     */
    private boolean shouldStartClean() {
        // 主进程启动次数
        int times = mmkv.getInt(STARTUP_COUNT_KEY);
        if (times < cleanConfig.getColdStartTimes()) {
            Logger2.info(LOG_TAG, "little boot_times :%s , do not begin clean", times);
            return false;
        }

        long time = mmkv.getLong(LAST_CLEAN_TIME_KEY);
        // Whole days, truncated at 86,400,000 ms per day, so 3.9 days counts as 3.
        long diffDays = (System.currentTimeMillis() - time) / (1000 * 60 * 60 * 24);

        Logger2.info(LOG_TAG, "%s days from last clean", diffDays);

        // A negative gap, from a clock set back before the stored time, also allows cleaning.
        return diffDays < 0 || diffDays >= cleanConfig.getActiveDays();
    }

    /**
     * 非近期安装，且从未被使用或最后使用时间距今不少于 dayThreshold 天（或时间异常）时返回 true
     */
    private boolean isLongTimeNoUse(LocalComponentInfo compInfo, long dayThreshold) {
        if (isInstalledRecently(compInfo)) {
            return false;
        }

        VitaAccessInfo accessInfo = VitaContext.getModuleProvider().getAccessRecorder().getByCompIdVersion(compInfo.getCompId(), compInfo.getCompVersion());

        if (accessInfo == null) {
            Logger2.info(LOG_TAG, "%s is never used", compInfo.getCompId());
            return true;
        }

        // The last history entry is taken as the latest use, parsed as a millisecond timestamp.
        String lastUsedTime = SafeCollections.listGet(accessInfo.accessHistory,
                SafeCollections.listSize(accessInfo.accessHistory) - 1);
        try {
            long last = Long.parseLong(lastUsedTime);
            long diffDays = (System.currentTimeMillis() - last) / (1000 * 60 * 60 * 24);
            // Example: a last use 10 days ago with threshold 7 gives 10 ≥ 7, so true. A last use
            // in the future gives a negative gap, also true.
            return diffDays >= dayThreshold || diffDays < 0;
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "exception in check isLongTimeNoUse", e);
            // An unparsable timestamp keeps the component.
            return false;
        }
    }

    private boolean isInstalledRecently(LocalComponentInfo compInfo) {
        // Installed within seven days (604,800,000 ms) counts as recent; an install time in the
        // future also counts, since the difference is then negative.
        if (System.currentTimeMillis() - compInfo.getInstallTime() > 7L * 24 * 60 * 60 * 1000) {
            return false;
        } else {
            Logger2.debug(LOG_TAG, "%s is installed recently", compInfo.getCompId());
            return true;
        }
    }

    private boolean isCleanable(LocalComponentInfo compInfo) {
        // Components held by the backup store are never cleaned.
        if (compInfo == null || VitaContext.getVitaBackup().hasComponent(compInfo.getCompId())) {
            return false;
        }
        // Only upgradeType 0 may be cleaned.
        if (compInfo.upgradeType != 0) {
            return false;
        }
        // Tags are checked in order, and for each tag the keep tags are checked before the clean
        // tags, so the first match on any tag decides. Example: tags [a, b] with clean tag a and
        // keep tag b returns true at a. No tags or no match returns false.
        Iterator tagIterator = SafeCollections.iterator(compInfo.tags);
        while (tagIterator.hasNext()) {
            String tag = (String) tagIterator.next();
            Iterator keepTagIterator = SafeCollections.iterator(cleanConfig.getKeepTags());
            while (keepTagIterator.hasNext()) {
                if (TextUtils.equals(tag, (String) keepTagIterator.next())) {
                    return false;
                }
            }
            Iterator cleanTagIterator = SafeCollections.iterator(cleanConfig.getCleanTags());
            while (cleanTagIterator.hasNext()) {
                if (TextUtils.equals(tag, (String) cleanTagIterator.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores each cleaned component's byte size, keyed by component id, in its own MMKV store, and
     * reports every clean. It drops a stored entry once that component is successfully updated or
     * removed.
     */
    static class CleanRecordStore implements CleanCallback, LocalComponentRepo.ComponentListener {

        private final IVitaMMKV recordMmkv;

        private static final String RECORD_KEY = "vita_comp_clean_record";

        public CleanRecordStore() {
            recordMmkv = VitaContext.getVitaProvider().provideMmkv(RECORD_KEY, true, null);
        }

        /**
         * Builds a new map from every stored key, so changes to the returned map do not touch the
         * store.
         */
        public Map<String, Long> getCleanRecord() {
            Map<String, Long> record = new HashMap<>();
            for (String key : recordMmkv.getAllKeys()) {
                SafeCollections.put(record, key, recordMmkv.getLong(key));
            }
            return record;
        }

        @Override
        public void onCleanResult(CleanResult result) {
            Map<String, Long> compSizeMap = result.getCompIdSizeDetails();
            Map<String, String> compVersionMap = result.getCompIdVersionDetails();

            Map<String, String> tagMap = new HashMap<>();
            Map<String, Long> longMap = new HashMap<>();

            Map<String, String> cleanVersionMap = new HashMap<>();
            Set<Map.Entry<String, Long>> compEntry = compSizeMap.entrySet();

            for (Map.Entry<String, Long> entry : compEntry) {
                // A later clean of the same id overwrites its stored size.
                recordMmkv.putLong(entry.getKey(), NullUnboxGuard.unboxLong(entry.getValue()));
                // Versions are reported under keys of the form version_ plus the component id.
                SafeCollections.put(cleanVersionMap, "version_" + entry.getKey(),
                        SafeCollections.mapGet(compVersionMap, entry.getKey()));
            }

            SafeCollections.put(tagMap, "track_key", "auto_clean");
            // The count goes out both as a string tag and as a long metric.
            SafeCollections.put(tagMap, "count", String.valueOf(SafeCollections.mapSize(compSizeMap)));

            SafeCollections.put(longMap, "size", Long.valueOf(result.getTotalSize()));
            SafeCollections.put(longMap, "count", Long.valueOf(SafeCollections.mapSize(compSizeMap)));

            Logger2.info(LOG_TAG, "on Clean Finish, tagMap %s, longMap %s", tagMap, longMap);
            VitaContext.getVitaReporter().onReport(91212L, tagMap, cleanVersionMap, null, longMap);
        }

        @Override
        public void onComponentUpdated(LocalComponentInfo newComp, LocalComponentInfo
                replacedComp, boolean isSuccess) {
            // Failed updates keep the record; the entry is removed under the replaced component's
            // id.
            if (isSuccess) {
                recordMmkv.remove(replacedComp.getCompId());
            }
        }

        @Override
        public void onComponentRemoved(LocalComponentInfo mainComp, boolean isSuccess) {
            if (isSuccess) {
                recordMmkv.remove(mainComp.getCompId());
            }
        }
    }
}
