/*
 * Keeps, per component directory, an index from each component name to the set of relative file
 * paths its manifest lists, so that a file path can be mapped back to the components that ship it.
 * Lookups load a directory's index lazily under a per-directory lock. They prefer the file set
 * persisted in one key-value store and rebuild from the manifest otherwise. A second store holds
 * update and delete flags that bracket each persisted write, so an interrupted write is redone on
 * the next load. A repository listener drops a component's index when it is added successfully,
 * and reportResourceInfo turns lookups into duplicate-file and hit-rate reports.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CompIndexHelper {
    private static final String LOG_TAG = "Vita.CompIndexHelper";

    private static final String INDEX_MMKV_NAME = "comp_index";
    private static final String INDEX_COMMON_MMKV_NAME = "comp_index_common";
    /**
     * Flag keys are prefix + dirName + "_" + compName; for example, dir "web" and comp "x" give
     * "update_web_x". A true value means the matching index write or delete was started but the
     * reset to false after it never ran.
     */
    private static final String UPDATE_FLAG_PREFIX = "update_";
    private static final String DELETE_FLAG_PREFIX = "delete_";

    private static volatile CompIndexHelper instance;

    /**
     * Maps dirName to (compName to relative file paths). The inner maps are concurrent because
     * lookups iterate them while the added-component listener may remove entries.
     */
    private final Map<String, Map<String, Set<String>>> compIndexMap = new ConcurrentHashMap<>();
    /**
     * Set to true only after a whole directory has been scanned. A failed scan leaves it unset, so
     * the next lookup retries.
     */
    private final Map<String, Boolean> loadedDirs = new ConcurrentHashMap<>();
    /**
     * Holds one monitor per directory, created lazily by getDirLock and never removed.
     */
    private final Map<String, Object> dirLocks = new ConcurrentHashMap<>();
    /**
     * Read once when the singleton is built. When true, loadLocalCompIndex ignores the update and
     * delete flags, although upgradeCompIndex and deleteIndex still write them.
     */
    private final boolean removeCommonMmkv = AbTestManager.getBoolean("vita_remove_index_common_mmkv_7170", false);

    /**
     * Holds only the update_ and delete_ flags; it is created lazily by getCommonMmkv.
     */
    private IVitaMMKV commonMmkv;
    /**
     * Holds each component's indexed file set, keyed by component name; it is created lazily by
     * getIndexMmkv.
     */
    private IVitaMMKV indexMmkv;
    private final Object defaultLock = new Object();

    /**
     * Registering here ties the listener to the singleton, so it is added once per process. Only
     * successful additions clear the index, and that work is posted to the shared handler instead
     * of running inside the repository's callback.
     */
    private CompIndexHelper() {
        LocalComponentRepo.ComponentListener listener = new LocalComponentRepo.ComponentListener() {
            @Override
            public void onComponentAdded(LocalComponentInfo localComponentInfo, boolean isSuccess) {
                HandlerBuilder.shareHandler(ThreadBiz.BS).post("CompIndexHelper#dispatchCompAdd",
                        () -> {
                            if (isSuccess) {
                                deleteIndex(localComponentInfo.dirName, localComponentInfo.uniqueName);
                            }
                        });
            }
        };
        VitaContext.getModuleProvider().getLocalComponentRepo().addListener(listener);
    }

    /**
     * Uses double-checked locking on the volatile instance, so the constructor and its listener
     * registration run at most once.
     */
    public static CompIndexHelper getInstance() {
        if (instance == null) {
            synchronized (CompIndexHelper.class) {
                if (instance == null) {
                    instance = new CompIndexHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cached store without locking when it is set. Otherwise it creates the store
     * under the class lock, passing true as the multi-process argument; getIndexMmkv uses the same
     * lock.
     */
    private IVitaMMKV getCommonMmkv() {
        IVitaMMKV mmkv = commonMmkv;
        if (mmkv != null) {
            return mmkv;
        }
        synchronized (CompIndexHelper.class) {
            if (commonMmkv == null) {
                commonMmkv = VitaContext.getVitaProvider().provideMmkv(INDEX_COMMON_MMKV_NAME, true, null);
                Logger2.info(LOG_TAG, "on init mmkv: %s, isTitan: %s", INDEX_COMMON_MMKV_NAME, ProcessUtils2.isTitanProcess());
            }
        }
        return commonMmkv;
    }

    private IVitaMMKV getIndexMmkv() {
        IVitaMMKV mmkv = indexMmkv;
        if (mmkv != null) {
            return mmkv;
        }
        synchronized (CompIndexHelper.class) {
            if (indexMmkv == null) {
                indexMmkv = VitaContext.getVitaProvider().provideMmkv(INDEX_MMKV_NAME, true, null);
                Logger2.info(LOG_TAG, "on init mmkv: %s, isTitan: %s", INDEX_MMKV_NAME, ProcessUtils2.isTitanProcess());
            }
        }
        return indexMmkv;
    }

    /**
     * 上报 Component 源码包是否重复以及文件相对路径的命中率
     */
    public void reportResourceInfo(String compId, String relativePath) {
        // Runs on an IO thread, not the caller's. A null result sends no report. Two or more names
        // send only the duplicate report, and zero or one name sends only the access-rate report,
        // because each report method returns early on the other case.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompIndexHelper#reportResourceInfoByCompId",
                () -> {
                    List<String> compNames = findRealNamesByCompId(compId, relativePath);
                    reportDuplicateFile(compNames, relativePath);
                    reportRelativeAccessRate(compId, compNames, relativePath);
                });
    }

    /**
     * With a compId and no path, returns just the compId in a mutable list. With both, resolves
     * the component's directory and searches that directory's index. Returns null when compId is
     * empty or when the component or its directory is unknown.
     */
    public List<String> findRealNamesByCompId(String compId, String relativePath) {
        if (!TextUtils.isEmpty(compId) && TextUtils.isEmpty(relativePath)) {
            return new ArrayList<>(Arrays.asList(compId));
        }
        if (!TextUtils.isEmpty(compId) && !TextUtils.isEmpty(relativePath)) {
            LocalComponentInfo localComponentInfo = VitaContext.getVitaFileManager().getLocalCompInfo(compId);
            if (localComponentInfo == null) {
                return null;
            }
            String dirName = localComponentInfo.dirName;
            if (TextUtils.isEmpty(dirName)) {
                Logger2.warn(LOG_TAG, "findRealNameByCompId compId: %s dir is empty", compId);
                return null;
            }
            return findRealNamesByDirName(dirName, relativePath);
        } else {
            Logger2.warn(LOG_TAG, "findRealNameByCompId compId: %s relativePath: %s", compId, relativePath);
            return null;
        }
    }

    /**
     * Returns null for empty arguments, and an empty list when the directory cannot be loaded or
     * has no index. Otherwise it returns every component in the directory whose file set contains
     * the normalized path, so two components shipping the same file yield two names.
     */
    public List<String> findRealNamesByDirName(String dirName, String relativePath) {
        if (TextUtils.isEmpty(dirName) || TextUtils.isEmpty(relativePath)) {
            Logger2.warn(LOG_TAG, "findRealNameByDirName dirName: %s relativePath: %s", dirName, relativePath);
            return null;
        }
        List<String> real$NameList = new ArrayList<>();
        boolean isLoaded = loadCompIndexByDir(dirName);
        if (!isLoaded) {
            Logger2.warn(LOG_TAG, "findRealNameByDirName isLoaded false, dirName: %s  relativePath: %s", dirName, relativePath);
            return real$NameList;
        }
        // Normalized the same way as in reportRelativeAccessRate before matching against the
        // stored entries.
        String formatRelativePath = VitaUtils.stripLeadingSeparator(relativePath);
        Map<String, Set<String>> compIndexMap = SafeCollections.get(this.compIndexMap, dirName);
        if (compIndexMap == null) {
            Logger2.warn(LOG_TAG, "findRealNameByDirName compIndexMap is null");
            return real$NameList;
        }
        for (Map.Entry<String, Set<String>> compIndex : compIndexMap.entrySet()) {
            if (compIndex == null) {
                continue;
            }
            String compName = compIndex.getKey();
            Set<String> relativePaths = compIndex.getValue();
            if (!TextUtils.isEmpty(compName) && relativePaths != null && relativePaths.contains(formatRelativePath)) {
                Logger2.info(LOG_TAG, "findRealNameByDirName formatRelativePath: %s", formatRelativePath);
                real$NameList.add(compName);
            }
        }
        return real$NameList;
    }

    /**
     * Runs at most one full scan per directory. The loaded flag is checked inside the directory's
     * lock, so concurrent callers wait and then return true. Components whose index fails to load
     * do not make the result false. Only an empty name or a null component list returns false, and
     * both leave the directory unmarked.
     */
    private boolean loadCompIndexByDir(String dirName) {
        if (TextUtils.isEmpty(dirName)) {
            Logger2.warn(LOG_TAG, "loadCompIndexByDir dirName: %s", dirName);
            return false;
        }

        synchronized (getDirLock(dirName)) {
            Boolean isLoaded = SafeCollections.get(loadedDirs, dirName);
            if (isLoaded != null && NullUnboxGuard.unboxBoolean(isLoaded)) {
                Logger2.warn(LOG_TAG, "loadCompIndexByDir has loaded dirName: %s", dirName);
                return true;
            }

            Logger2.info(LOG_TAG, "loadCompIndexByDir start load dirName: %s", dirName);
            long startTime = System.currentTimeMillis();
            getCompIndexMap(dirName);
            // Walks every local component and indexes only those whose dirName equals this
            // directory.
            List<LocalComponentInfo> allLocalComponentInfo = VitaContext.getVitaManager().getAllLocalCompInfo();
            if (allLocalComponentInfo == null) {
                Logger2.warn(LOG_TAG, "loadCompIndexByDir allLocalComponentInfo is  null");
                return false;
            }
            Iterator<LocalComponentInfo> iterator = SafeCollections.iterator(allLocalComponentInfo);
            while (iterator.hasNext()) {
                LocalComponentInfo info = iterator.next();
                if (info == null) {
                    continue;
                }
                String dir = info.dirName;
                String compId = info.uniqueName;
                if (TextUtils.equals(dirName, dir)) {
                    loadLocalCompIndex(dirName, compId);
                }
            }
            // Marked only after every component in the directory has been processed.
            SafeCollections.put(loadedDirs, dirName, true);
            long cost = System.currentTimeMillis() - startTime;
            reportIndexData(cost, dirName);
            Logger2.info(LOG_TAG, "loadCompIndexByDir end load dirName: %s", dirName);
        }
        return true;
    }

    /**
     * Returns the directory's existing map, or a new empty map that is not stored. Callers that
     * change it must put it back into compIndexMap, as updateCacheIndex and removeCompIndex do.
     */
    private synchronized Map<String, Set<String>> getCompIndexMap(String dirName) {
        Map<String, Set<String>> compIndex = SafeCollections.get(compIndexMap, dirName);
        if (compIndex == null) {
            compIndex = new ConcurrentHashMap<>();
        }
        return compIndex;
    }

    /**
     * Builds compInfo as "id:version" pairs, each followed by a comma. For example, two components
     * give "a:1.0,b:2.0," and the substring drops the last comma. Components without local info
     * are skipped, and if all are skipped, compInfo is left out.
     */
    private void reportDuplicateFile(List<String> compNames, String relativePath) {
        if (compNames == null) {
            Logger2.warn(LOG_TAG, "reportDuplicateFile compNames is null");
            return;
        }
        if (SafeCollections.size(compNames) <= 1) {
            return;
        }
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "type", "fileDuplicate");
        Map<String, String> extraMap = new HashMap<>();
        SafeCollections.put(extraMap, "filePath", relativePath);
        StringBuilder compBuilder = new StringBuilder();
        Iterator<String> iterator = SafeCollections.iterator(compNames);
        while (iterator.hasNext()) {
            String compName = iterator.next();
            LocalComponentInfo localComponentInfo = VitaContext.getVitaFileManager().getLocalCompInfo(compName);
            if (localComponentInfo == null) {
                continue;
            }
            String version = localComponentInfo.version;
            compBuilder.append(CompIdUtils.getCompId(compName));
            compBuilder.append(":");
            compBuilder.append(version);
            compBuilder.append(",");
        }
        if (compBuilder.length() != 0) {
            String compInfo = compBuilder.substring(0, compBuilder.length() - 1);
            SafeCollections.put(extraMap, "compInfo", compInfo);
        }
        Logger2.info(LOG_TAG, "reportDuplicateFile map: %s extraMap: %s", tagMap, extraMap);
        ReportUtil.report("comp_index", tagMap, extraMap, null, null);
    }

    /**
     * Handles only zero or one name. Zero reports isFire false. One reports whether the file
     * exists under the component's directory, using getAbsFilesDir when it is non-empty and
     * resolveCompPath otherwise. Any exception during the check also reports isFire false.
     */
    private void reportRelativeAccessRate(String queryCompId, List<String> compNames, String relativePath) {
        if ((compNames == null) || (SafeCollections.size(compNames) > 1)) {
            Logger2.warn(LOG_TAG, "relativeAccessRate compNames: %s", compNames);
            return;
        }
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> extraMap = new HashMap<>();
        SafeCollections.put(tagMap, "type", "relativeAccessRate");
        if (compNames.isEmpty()) {
            Logger2.error(LOG_TAG, "relativeAccessRate queryCompId: %s compNames is empty, relativePath: %s", queryCompId, relativePath);
            SafeCollections.put(tagMap, "isFire", Boolean.FALSE.toString());
        } else {
            String compName = SafeCollections.get(compNames, 0);
            LocalComponentInfo localComponentInfo = VitaContext.getVitaFileManager().getLocalCompInfo(compName);
            String compVersionDir = VitaContext.getVitaFileManager().resolveCompPath(compName);
            if (localComponentInfo != null) {
                String version = localComponentInfo.version;
                SafeCollections.put(extraMap, "version", version);
                if (!TextUtils.isEmpty(localComponentInfo.getAbsFilesDir())) {
                    compVersionDir = localComponentInfo.getAbsFilesDir();
                }
            }
            try {
                tagMap.put("compId", CompIdUtils.getCompId(compName));
                String formatRelativePath = VitaUtils.stripLeadingSeparator(relativePath);
                File file = new File(compVersionDir + File.separator + formatRelativePath);
                boolean isExist = file.exists();
                if (isExist) {
                    tagMap.put("isFire", Boolean.TRUE.toString());
                } else {
                    tagMap.put("isFire", Boolean.FALSE.toString());
                }
            } catch (Exception e) {
                SafeCollections.put(tagMap, "isFire", Boolean.FALSE.toString());
            }
        }
        SafeCollections.put(extraMap, "relativePath", relativePath);
        SafeCollections.put(extraMap, "queryCompId", CompIdUtils.getCompId(queryCompId));
        Logger2.info(LOG_TAG, "relativeAccessRate tagMap: %s extraMap: %s", tagMap, extraMap);
        ReportUtil.report("relativeAccessRate", tagMap, extraMap, null, null);
    }

    /**
     * Reports how long one directory load took, in wall-clock milliseconds.
     */
    private void reportIndexData(long cost, String dirName) {
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "type", "indexSizeAndLoadTime");
        SafeCollections.put(tagMap, "dirName", dirName);

        Map<String, Long> longMap = new HashMap<>();
        SafeCollections.put(longMap, "indexLoadTime", cost);
        Logger2.info(LOG_TAG, "reportIndexData map: %s longMap: %s", tagMap, longMap);
        ReportUtil.report("comp_index", tagMap, null, null, longMap);
    }

    /**
     * Synchronized on the instance, so two threads asking for a new directory get the same lock
     * object. All empty names share defaultLock.
     */
    private synchronized Object getDirLock(String dir) {
        if (TextUtils.isEmpty(dir)) {
            Logger2.warn(LOG_TAG, "getLoadIndexDirLockMap dirName: %s", dir);
            return defaultLock;
        }
        Object lock = SafeCollections.get(dirLocks, dir);
        if (lock == null) {
            lock = new Object();
            SafeCollections.put(dirLocks, dir, lock);
        }
        return lock;
    }

    /**
     * Tries the branches in order. A leftover update flag rebuilds the index from the manifest at
     * the component's current version. A leftover delete flag finishes the delete and clears the
     * flag. Otherwise a non-empty persisted set goes straight into memory, and an absent or empty
     * one is rebuilt from the manifest. Returns false only when the component's local info is
     * missing.
     */
    private boolean loadLocalCompIndex(String dirName, String compName) {
        if (!removeCommonMmkv && getCommonMmkv().getBoolean(UPDATE_FLAG_PREFIX + dirName + "_" + compName)) {
            LocalComponentInfo info = VitaContext.getVitaFileManager().getLocalCompInfo(compName);
            if (info == null) {
                Logger2.warn(LOG_TAG, "loadLocalCompIndex compName: %s localComponentInfo is null", compName);
                return false;
            }
            String targetVersion = info.version;
            Logger2.info(LOG_TAG, "loadLocalCompIndex compName: %s contain update flag， version: %s", compName, targetVersion);
            upgradeCompIndex(dirName, compName, targetVersion);
        } else if (!removeCommonMmkv && getCommonMmkv().getBoolean(DELETE_FLAG_PREFIX + dirName + "_" + compName)) {
            Logger2.info(LOG_TAG, "loadLocalCompIndex compName: %s contain delete flag", compName);
            deleteIndex(dirName, compName);
            // deleteIndex returns early without touching storage when the directory map is not yet
            // registered, which can happen mid-load. These writes make sure the persisted set and
            // the flag are cleared anyway.
            getIndexMmkv().remove(compName).commit();
            getCommonMmkv().putBoolean(DELETE_FLAG_PREFIX + dirName + "_" + compName, false).commit();
        } else {
            Set<String> diskIndex = getIndexMmkv().getStringSet(compName, null);
            if (diskIndex != null && diskIndex.size() > 0) {
                updateCacheIndex(dirName, compName, diskIndex);
            } else {
                Logger2.info(LOG_TAG, "loadLocalCompIndex compName: %s", compName);
                LocalComponentInfo info = VitaContext.getVitaFileManager().getLocalCompInfo(compName);
                if (info == null) {
                    return false;
                }
                String targetVersion = info.version;
                upgradeCompIndex(dirName, compName, targetVersion);
            }
        }
        return true;
    }

    /**
     * Takes the directory lock again when called from loadCompIndexByDir; Java monitors are
     * reentrant, so this does not block. Fills the in-memory set first, then writes the persisted
     * set between setting and clearing the update flag. On any exception, only the in-memory entry
     * is removed and false is returned.
     */
    public boolean upgradeCompIndex(String dirName, String compName, String targetVersion) {
        synchronized (getDirLock(dirName)) {
            try {
                Set<String> fileList = VitaContext.getVitaFileManager().readManifestFiles(dirName, compName, targetVersion);
                Set<String> realFileList  = new HashSet<>();
                for (String file : fileList) {
                    // directory entries are not indexed
                    if (file.endsWith("/")) {
                        continue;
                    }
                    realFileList.add(file);
                }
                updateCacheIndex(dirName, compName, realFileList);
                // If the process stops before this flag is reset, the next load sees it and
                // rebuilds this component.
                getCommonMmkv().putBoolean(UPDATE_FLAG_PREFIX + dirName + "_" + compName, true).commit();
                getIndexMmkv().putStringSet(compName, realFileList).commit();
                getCommonMmkv().putBoolean(UPDATE_FLAG_PREFIX + dirName + "_" + compName, false).commit();
            } catch (Exception e) {
                Logger2.error(LOG_TAG, "upgradeCreateIndex exception", e);
                removeCompIndex(dirName, compName);
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the component's set. Putting the directory map back registers it when
     * getCompIndexMap returned a new one.
     */
    private void updateCacheIndex(String dirName, String compName, Set<String> fileList) {
        Logger2.info(LOG_TAG, "updateCacheIndex files size: %d", fileList.size());
        Map<String, Set<String>> compName2IndexMap = getCompIndexMap(dirName);
        SafeCollections.put(compName2IndexMap, compName, fileList);
        SafeCollections.put(compIndexMap, dirName, compName2IndexMap);
    }

    private void removeCompIndex(String dirName, String compName) {
        Map<String, Set<String>> localNameIndexMap = getCompIndexMap(dirName);
        localNameIndexMap.remove(compName);
        SafeCollections.put(compIndexMap, dirName, localNameIndexMap);
    }

    /**
     * Returns false and touches neither store when the directory was never loaded into memory.
     * Otherwise it removes the in-memory entry and the persisted set, bracketed by the delete flag
     * just like upgradeCompIndex's writes.
     */
    private boolean deleteIndex(String dirName, String compName) {
        Map<String, Set<String>> indexMap = SafeCollections.get(compIndexMap, dirName);
        if (indexMap == null) {
            return false;
        }
        Logger2.info(LOG_TAG, "deleteIndex dir:%s  compName: %s", dirName, compName);
        indexMap.remove(compName);

        getCommonMmkv().putBoolean(DELETE_FLAG_PREFIX + dirName + "_" + compName, true).commit();
        getIndexMmkv().remove(compName).commit();
        getCommonMmkv().putBoolean(DELETE_FLAG_PREFIX + dirName + "_" + compName, false).commit();
        return true;
    }
}
