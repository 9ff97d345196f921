/*
 * Keeps records of automatically downloaded components that are deleted, and drops a record once
 * the component is used again often enough. execClean checks on a worker thread whether a
 * component matches the prefix rules and reaches the usage thresholds. execCleanByCompKey then
 * deletes it and records its version, build number, size and file set in three key-value stores.
 * updateIndex can instead fill the file set from a downloaded, signature-checked index archive.
 * updateVisit maps each requested path to a recorded component and, after enough counted visits,
 * removes that record, so the component no longer appears in getOfflineIndexComps or the
 * IndexComponentManager listings. Several entry points post work to the same background handler
 * and do nothing outside the main process, and all of them share the stores and the in-memory
 * index cache.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponent;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;
import com.melvetor.android.common.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. The constructor opens the three stores and, in the main process,
 * schedules config loading and a consistency pass over the recorded components, so callers reach
 * it only through get().
 */
public class AutoDownloadCompHelper implements IndexComponentManager {
    private static final String LOG_TAG = "Vita.AutoDownloadCompHelper";
    /**
     * Created when the class is initialised, so the stores are opened and the startup task is
     * posted before get() first returns.
     */
    private static final AutoDownloadCompHelper INSTANCE = new AutoDownloadCompHelper();

    /**
     * Configuration key whose JSON may hold cleanMonitorDays, cleanMonitorCount,
     * compPrefixWhiteList, cleanCompPrefixList and recoveryCount; any missing field keeps the
     * default declared below.
     */
    private final String CLEAN_CONFIG_KEY = "component.auto_comp_clean_config";
    /**
     * compInfoStore holds three entries per component: the bare key maps to the version, key plus
     * this suffix to the build number, and key plus SIZE_SUFFIX to the size divided by 1024.
     * Readers skip suffixed keys, so only bare keys count as components.
     */
    private final String BUILD_NO_SUFFIX = "_buildNo";
    private final String SIZE_SUFFIX = "_size";
    /**
     * The index entry inside the downloaded archive is named after the component's unique name
     * plus this suffix, e.g. a name of comp.a looks up comp.a_index.json.
     */
    private final String INDEX_FILE_SUFFIX = "_index.json";
    /**
     * Boolean flag stored in compInfoStore itself once the size migration has run, which is why
     * every reader of all keys skips it explicitly.
     */
    private final String UPDATE_SIZE_FLAG_KEY = "auto_clean_update_size_5940";

    /**
     * In-memory copy of offlineIndexStore, mapping a component key to the file paths it held.
     * updateVisit fills it lazily, saveIndex and execCleanByCompKey fill it eagerly, and each
     * entry is removed together with the stored set.
     */
    private final Map<String, Set<String>> indexCache = new ConcurrentHashMap<>();
    /**
     * Keys whose visit count has been raised in this process. Nothing in the class removes
     * entries, so each key's persisted count rises at most once per process.
     */
    private final Set<String> recentlyVisited = Collections.synchronizedSet(new HashSet<>());
    /**
     * Persists the component key to file path set mapping so updateVisit can match paths after a
     * restart.
     */
    private final IVitaMMKV offlineIndexStore;

    /**
     * Component key to the number of counted visits since the component was recorded.
     */
    private final IVitaMMKV visitCountStore;
    private final IVitaMMKV compInfoStore;

    /**
     * Defaults apply until the startup task has parsed the clean config. execClean cleans only
     * when both usage numbers reach these thresholds.
     */
    private int cleanMonitorDays = 15;
    private int cleanMonitorCount = 100;

    /**
     * Keys starting with any of these prefixes are never cleaned, even if they also match a prefix
     * in cleanCompPrefixList.
     */
    private final List<String> compPrefixWhiteList = new ArrayList<>();
    /**
     * A component is cleaned only if its key starts with one of these prefixes; the list is filled
     * from config and by addCleanCompPrefix.
     */
    private final List<String> cleanCompPrefixList = new ArrayList<>();

    /**
     * Number of counted visits at which a recorded component's offline index is dropped.
     */
    private int recoveryCount = 3;

    private AutoDownloadCompHelper() {
        // The stores are opened in every process, but only the main process loads config and runs
        // the cleanup pass below.
        offlineIndexStore = VitaContext.getVitaProvider().provideMmkv("vita_comp_offline_index", false, null);
        visitCountStore = VitaContext.getVitaProvider().provideMmkv("vita_comp_offline_visit_count", false, null);
        compInfoStore = VitaContext.getVitaProvider().provideMmkv("vita_comp_offline_comp_info_index", false, null);

        if (!VitaUtils.isMainProcess()) {
            return;
        }
        // Parsing runs on the worker handler, so calls arriving right after construction may still
        // see the default thresholds and empty prefix lists.
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post(
                "AutoDownloadCompHelper#AutoDownloadCompHelper",
                () -> {
                    IConfigCenter configCenter = VitaContext.getConfigCenter();
                    String config = configCenter != null ? configCenter.getConfiguration(CLEAN_CONFIG_KEY, "{}") : "{}";
                    // An exception stops parsing at that point. Values already read stay, while
                    // later ones such as recoveryCount keep their defaults.
                    try {
                        JSONObject jsonObject = new JSONObject(config);
                        cleanMonitorDays = jsonObject.optInt("cleanMonitorDays", cleanMonitorDays);
                        cleanMonitorCount = jsonObject.optInt("cleanMonitorCount", cleanMonitorCount);

                        JSONArray prefixWhiteList = jsonObject.optJSONArray("compPrefixWhiteList");
                        if (prefixWhiteList != null) {
                            for (int i = 0; i < prefixWhiteList.length(); i++) {
                                compPrefixWhiteList.add(prefixWhiteList.getString(i));
                            }
                        }
                        JSONArray compPrefixList = jsonObject.optJSONArray("cleanCompPrefixList");
                        if (compPrefixList != null) {
                            for (int i = 0; i < compPrefixList.length(); i++) {
                                cleanCompPrefixList.add(compPrefixList.getString(i));
                            }
                        }

                        recoveryCount = jsonObject.optInt("recoveryCount", recoveryCount);
                    } catch (Exception e) {
                        Logger2.error(LOG_TAG, "parse config error", e);
                    }

                    // check comp info
                    String[] allKeys = compInfoStore.getAllKeys();
                    if (allKeys != null) {
                        for (String key : allKeys) {
                            // Only bare keys name components; the suffixed keys belong to one of
                            // them.
                            if (key.endsWith(BUILD_NO_SUFFIX) || key.endsWith(SIZE_SUFFIX)) {
                                continue;
                            }
                            LocalComponentInfo info = VitaContext.getVitaFileManager().getLocalCompInfo(key);
                            // Records whose component has no local info are left untouched.
                            if (info == null) {
                                continue;
                            }
                            // A record is dropped when the component's local info shows an upgrade
                            // type other than 1 or the backup holds it. removeOfflineIndex still
                            // does nothing while the clean switch is off.
                            if (info.upgradeType != 1 || isInBackup(key)) {
                                Logger2.info(LOG_TAG, "remove offline index because of component upgrade type is not auto，key=%s", key);
                                removeOfflineIndex(key);
                            }
                        }
                    }
                }
        );
    }

    public static AutoDownloadCompHelper get() {
        return INSTANCE;
    }

    /**
     * Called with a requested path. Finds the one recorded component whose file set contains the
     * path and counts a visit toward dropping its record. Returns at once when the clean switch is
     * off, the path is empty or the process is not the main one.
     */
    public void updateVisit(final String path) {
        if (!ABUtils.isOpenAutoDownloadClean()) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (!VitaUtils.isMainProcess()) {
            return;
        }
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post(
                "AutoDownloadCompHelper#updateVisit",
                () -> {
                    // Walks every stored key and loads any set not yet cached. A missing stored
                    // set is cached as empty, so it is not read again.
                    String[] allKey = offlineIndexStore.getAllKeys();
                    if (allKey == null || allKey.length == 0) {
                        Logger2.debug(LOG_TAG, "no offline index component");
                        return;
                    }
                    List<String> diff = new ArrayList<>();
                    for (String key : allKey) {
                        if (!indexCache.containsKey(key)) {
                            Set<String> set = offlineIndexStore.getStringSet(key);
                            if (set == null) {
                                set = new HashSet<>();
                            }
                            SafeCollections.put(indexCache, key, set);
                        }
                        Set<String> files = SafeCollections.get(indexCache, key);
                        // Matching is exact string membership, so the path must have the same form
                        // as the entries from getCompFileSet or the index JSON keys.
                        if (files != null && files.contains(path)) {
                            diff.add(key);
                        }
                    }

                    // When two or more recorded components list the same path, the visit cannot be
                    // attributed, and nothing is counted or notified.
                    if (SafeCollections.size(diff) > 1) {
                        Logger2.info(LOG_TAG, "There's two comps, path=%s", path);
                        return;
                    }
                    if (SafeCollections.size(diff) == 1) {
                        String key = SafeCollections.get(diff, 0);
                        // The access recorder is notified on every matched visit, before the
                        // once-per-process check below.
                        if (AbTestUtils.isVisitEnabled()) {
                            VitaContext.getModuleProvider().getAccessRecorder().notifyCompChanged(key, false, 1);
                        }
                        if (recentlyVisited.contains(key)) {
                            return;
                        }
                        // Example with recoveryCount 3: stored counts 0 and 1 become 1 and 2 and
                        // are committed. A stored 2 becomes 3, which removes the record instead of
                        // storing the count.
                        int currentVisitCount = visitCountStore.getInt(key, 0);
                        currentVisitCount++;
                        Logger2.info(LOG_TAG, "offline index visit info: key=%s  currentVisitCount=%d", key, currentVisitCount);
                        if (currentVisitCount >= recoveryCount) {
                            Logger2.info(LOG_TAG, "remove auto comp offline index: key=%s  recoveryCount=%d", key, recoveryCount);
                            // The version is read before removal because removeOfflineIndex
                            // deletes it, and the report needs it.
                            String version = compInfoStore.getString(key, "");
                            removeOfflineIndex(key);
                            ReportUtil.report(
                                    "autoClean",
                                    ConcurrentMapBuilder.of("type", "recoveryDownload")
                                            .put("componentId", CompIdUtils.getCompId(key))
                                            .put("deviceOptExpValue", ApmTool.getConfigValue("ab_storage_low_system_device_opt", "0"))
                                            .build(),
                                    ConcurrentMapBuilder.of("version", version).build(),
                                    null,
                                    null
                            );
                        } else {
                            // Only a count below the threshold marks the key as visited for this
                            // process. After removal the key has no record, so later paths no
                            // longer match it.
                            visitCountStore.putInt(key, currentVisitCount).commit();
                            recentlyVisited.add(key);
                        }
                    }
                }
        );
    }

    /**
     * Does nothing while auto-download clean is switched off, so records remain until it is on.
     * Removes the visit count, the stored file set, all three compInfoStore entries and the cached
     * set.
     */
    private void removeOfflineIndex(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (!ABUtils.isOpenAutoDownloadClean()) {
            return;
        }
        visitCountStore.remove(key).commit();
        offlineIndexStore.remove(key).commit();
        compInfoStore.remove(key).commit();
        compInfoStore.remove(key + BUILD_NO_SUFFIX).commit();
        compInfoStore.remove(key + SIZE_SUFFIX).commit();
        indexCache.remove(key);
    }

    /**
     * An empty key counts as not backed up; any other key is checked against the backup service.
     */
    private boolean isInBackup(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return VitaContext.getVitaBackup().hasComponent(key);
    }

    /**
     * Adds a prefix to the list execClean matches against. Duplicates are allowed, and an empty
     * string is skipped during matching.
     */
    public void addCleanCompPrefix(String prefix) {
        cleanCompPrefixList.add(prefix);
    }

    /**
     * List.remove drops only the first equal entry, so a prefix added twice stays active after one
     * removal.
     */
    public void removeCleanCompPrefix(String prefix) {
        cleanCompPrefixList.remove(prefix);
    }

    /**
     * Downloads the component's index archive and records its file list as the offline index. Does
     * nothing when the clean switch is off, the unique name or index URL is empty, or the process
     * is not the main one. Download and parsing run asynchronously; failures are logged and
     * reported, never thrown to the caller.
     */
    public void updateIndex(OfflineIndexComponentInfo info) {
        if (!ABUtils.isOpenAutoDownloadClean()) {
            return;
        }
        if (TextUtils.isEmpty(info.getUniqueName()) || TextUtils.isEmpty(info.getIndexUrl())) {
            return;
        }

        if (!VitaUtils.isMainProcess()) {
            return;
        }
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post(
                "AutoDownloadCompHelper#updateIndex",
                () -> {
                    DownloadRequest.Builder reqBuilder = new DownloadRequest.Builder();
                    // When this flow-control check returns true the request is tagged with an
                    // app-data channel; otherwise only the URL is set.
                    if (AbTestManager.getAbTest().isFlowControl("ab_vita_auto_download_business_5980", true)) {
                        reqBuilder.setUrl(info.getIndexUrl()).setAppData("vita_download_channel");
                    } else {
                        reqBuilder.setUrl(info.getIndexUrl());
                    }
                    DownloadCaller<DownloadResponse> downloadCaller = IrisDownloadService.getInstance().newCaller(reqBuilder.build());
                    // A null caller means the download is skipped without any log.
                    if (downloadCaller != null) {
                        downloadCaller.start(new DownloadCallback() {
                            @Override
                            public void onProgress(long current, long total) {
                            }

                            @Override
                            public void onCompleted(Object object) {
                                DownloadResponse into = (DownloadResponse) object;
                                handleDownloadResult(into);
                            }

                            // Steps run in this order: check the saved file, take the digest
                            // header if present, verify the signature over the whole file, read
                            // the index entry from the archive, then save its keys.
                            public void handleDownloadResult(DownloadResponse response) {
                                FileInputStream fileInputStream = null;
                                InputStream inputStream = null;
                                ZipFile zipFile = null;
                                try {
                                    // Download size divided by 1024, used only in the report.
                                    float len = ((float) response.getTotalSize()) / 1024;
                                    String indexFilePath = response.getFileSavePath();
                                    if (TextUtils.isEmpty(indexFilePath)) {
                                        Logger2.warn(LOG_TAG, "file path is empty!");
                                        // Each early return and the success path remove the
                                        // download's record from the service; the catch path does
                                        // not.
                                        IrisDownloadService.getInstance().removeInfoById(response.getId());
                                        return;
                                    }
                                    File file = new File(indexFilePath);
                                    if (!file.exists()) {
                                        Logger2.warn(LOG_TAG, "zip file is not exists!");
                                        IrisDownloadService.getInstance().removeInfoById(response.getId());
                                        return;
                                    }
                                    fileInputStream = new FileInputStream(file);
                                    Map<String, String> headers = response.getHeaders();
                                    if (headers != null) {
                                        // A non-empty digest header replaces the signature key
                                        // carried by info before verification.
                                        String digest = SafeCollections.get(headers, "x-pos-meta-digest");
                                        if (!TextUtils.isEmpty(digest)) {
                                            info.setIndexSignKey(digest);
                                        }
                                    }
                                    // This file stream is used only for verification. The archive
                                    // is reopened by path afterwards, so reading the stream here
                                    // does not affect what is parsed.
                                    boolean verified = VitaUtils.verifySignature(info.getIndexSignKey(), fileInputStream);
                                    if (!verified) {
                                        Logger2.warn(LOG_TAG, "verify failed, compKey=%s", info.getUniqueName());
                                        IrisDownloadService.getInstance().removeInfoById(response.getId());
                                        return;
                                    }
                                    zipFile = new ZipFile(indexFilePath);
                                    ZipEntry indexEntry = zipFile.getEntry(info.getUniqueName() + INDEX_FILE_SUFFIX);
                                    if (indexEntry == null) {
                                        Logger2.warn(LOG_TAG, "index file not exist;");
                                        IrisDownloadService.getInstance().removeInfoById(response.getId());
                                        return;
                                    }
                                    inputStream = zipFile.getInputStream(indexEntry);
                                    byte[] buffer = new byte[1024];
                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                    int len2;
                                    // Copies the entry into memory in 1024-byte chunks until read
                                    // returns -1.
                                    while ((len2 = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                        outputStream.write(buffer, 0, len2);
                                    }
                                    byte[] bytes = outputStream.toByteArray();
                                    String indexContent = new String(bytes, "UTF-8");
                                    JSONObject indexConfig = new JSONObject(indexContent);
                                    Set<String> fileIndex = new HashSet<>();
                                    // Only the top-level keys of the index JSON become the file
                                    // set; their values are ignored. An empty object yields an
                                    // empty set, which is still saved.
                                    for (Iterator<String> it = indexConfig.keys(); it.hasNext(); ) {
                                        String key = it.next();
                                        fileIndex.add(key);
                                    }
                                    Logger2.info(LOG_TAG, "start to update index, compKey=%s  version=%s  fileSize=%d", info.getUniqueName(), info.getVersion(), fileIndex.size());
                                    // saveIndex posts another task, so the records are written
                                    // after this callback has finished.
                                    saveIndex(info.getUniqueName(), info.getVersion(), info.getBuildNumber(), fileIndex);
                                    IrisDownloadService.getInstance().removeInfoById(response.getId());
                                    ReportUtil.report(
                                            "autoClean",
                                            ConcurrentMapBuilder.of("type", "downloadIndex")
                                                    .put("componentId", CompIdUtils.getCompId(info.getUniqueName()))
                                                    .put("deviceOptExpValue", ApmTool.getConfigValue("ab_storage_low_system_device_opt", "0"))
                                                    .build(),
                                            ConcurrentMapBuilder.of("version", info.getVersion()).build(),
                                            ConcurrentMapBuilder.of("downloadSize", len).build(),
                                            null
                                    );
                                } catch (Throwable e) {
                                    Logger2.error(LOG_TAG, "verity failed", e);
                                    // Any throwable from I/O, parsing or signature checking ends
                                    // up here and is sent to the error tracker with its stack
                                    // trace.
                                    VitaContext.getModuleProvider().getErrorTracker().report(29, "verity failed, " + SafeCollections.stackTraceOf(e));
                                } finally {
                                    // The streams and the archive are closed whatever the outcome;
                                    // a failure to close the archive is only logged.
                                    IoUtils.closeQuietly(fileInputStream);
                                    IoUtils.closeQuietly(inputStream);
                                    if (zipFile != null) {
                                        try {
                                            zipFile.close();
                                        } catch (IOException e) {
                                            Logger2.error(LOG_TAG, "close zip file error", e);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Replaces the cached and stored file set for a component and records its version and build
     * number on the worker handler. The visit count and size entries are left as they were, and
     * nothing happens while the clean switch is off.
     */
    private void saveIndex(String componentKey, String version, String buildNumber, Set<String> fileIndex) {
        if (!ABUtils.isOpenAutoDownloadClean()) {
            return;
        }
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post(
                "AutoDownloadCompHelper#updateIndex2",
                () -> {
                    indexCache.remove(componentKey);
                    SafeCollections.put(indexCache, componentKey, fileIndex);
                    compInfoStore.putString(componentKey, version).commit();
                    compInfoStore.putString(componentKey + BUILD_NO_SUFFIX, buildNumber).commit();
                    offlineIndexStore.putStringSet(componentKey, fileIndex).commit();
                    Logger2.info(LOG_TAG, "update index success, key=%s version=%s fileSize=%d", componentKey, version, fileIndex.size());
                }
        );
    }


    /**
     * Deletes a component synchronously on the calling thread and records what it held. Returns
     * whether removal succeeded together with the directory size measured before deletion; missing
     * local info gives (false, 0) without touching any store.
     */
    public Pair<Boolean, Long> execCleanByCompKey(String key, String type) {
        LocalComponentInfo manifestInfo = VitaContext.getVitaFileManager().getLocalCompInfo(key);
        if (manifestInfo == null) {
            Logger2.error(LOG_TAG, "localInfo is null");
            return new Pair<>(false, 0L);
        }
        Logger2.info(LOG_TAG, "start to clean auto download component: key=%s", key);
        // The file set and size are collected before removal, so the records describe the
        // component as it was.
        Set<String> files = new HashSet<>();
        Set<String> dirFiles = VitaContext.getVitaFileManager().getCompFileSet(key);
        if (!EmptyCheck.isEmpty(dirFiles)) {
            files.addAll(dirFiles);
        }
        long dirSize = VitaContext.getVitaFileManager().getCompFileSize(key, VitaContext.getVitaFileManager().resolveCompPath(key));

        boolean removeCompInfo;
        // Only when the type is deleteAuto and this flow-control check returns false are records
        // written first and kept even if removal fails. Every other case removes first and records
        // only on success.
        if (TextUtils.equals(type, "deleteAuto") && !AbTestManager.getAbTest().isFlowControl("ab_vita_delete_auto_5890", false)) {
            // 1. record component file index, size and version
            compInfoStore.putString(key, manifestInfo.version).commit();
            compInfoStore.putString(key + BUILD_NO_SUFFIX, manifestInfo.buildNumber).commit();
            // Example: a measured size of 3,145,728 is stored as 3072.0.
            compInfoStore.putFloat(key + SIZE_SUFFIX, ((float) dirSize) / 1024).commit();
            offlineIndexStore.putStringSet(key, files).commit();
            // Also cached, so updateVisit can match paths without reading the store.
            SafeCollections.put(indexCache, key, files);
            // 2. remove component
            removeCompInfo = VitaContext.getVitaManager().removeCompInfo(key);
            // 3. report
            ReportUtil.report(
                    "autoClean",
                    ConcurrentMapBuilder.of("type", "deleteAuto")
                            .put("componentId", CompIdUtils.getCompId(key))
                            .put("deviceOptExpValue", ApmTool.getConfigValue("ab_storage_low_system_device_opt", "0"))
                            .build(),
                    ConcurrentMapBuilder.of("version", manifestInfo.version).build(),
                    ConcurrentMapBuilder.of("deleteSize", ((float) dirSize) / 1024).build(),
                    null
            );
            Logger2.info(LOG_TAG, "clean auto download component success, key=%s", key);
        } else {
            // 1. remove component file
            removeCompInfo = VitaContext.getVitaManager().removeCompInfo(key);
            // A failed removal leaves no record, and the returned pair carries false with the
            // measured size.
            if (removeCompInfo) {
                // 2. record component file index, size and version
                compInfoStore.putString(key, manifestInfo.version).commit();
                compInfoStore.putString(key + BUILD_NO_SUFFIX, manifestInfo.buildNumber).commit();
                compInfoStore.putFloat(key + SIZE_SUFFIX, ((float) dirSize) / 1024).commit();
                offlineIndexStore.putStringSet(key, files).commit();
                SafeCollections.put(indexCache, key, files);
                // 3. report
                ReportUtil.report(
                        "autoClean",
                        ConcurrentMapBuilder.of("type", "deleteAuto")
                                .put("componentId", CompIdUtils.getCompId(key))
                                .put("deviceOptExpValue", ApmTool.getConfigValue("ab_storage_low_system_device_opt", "0"))
                                .build(),
                        ConcurrentMapBuilder.of("version", manifestInfo.version).build(),
                        ConcurrentMapBuilder.of("deleteSize", ((float) dirSize) / 1024).build(),
                        null
                );
                Logger2.info(LOG_TAG, "clean auto download component success, key=%s", key);
            }
        }

        // The size is returned as getCompFileSize gave it, not divided by 1024.
        return new Pair<>(removeCompInfo, dirSize);
    }

    /**
     * Queues a clean check for one component. Does nothing for an empty key, with the clean switch
     * off, or outside the main process.
     */
    public void execClean(final String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (!ABUtils.isOpenAutoDownloadClean()) {
            return;
        }

        if (!VitaUtils.isMainProcess()) {
            return;
        }
        Runnable action = () -> {
            LocalComponentInfo manifestInfo = VitaContext.getVitaFileManager().getLocalCompInfo(key);
            if (manifestInfo == null) {
                return;
            }
            // Only components of upgrade type 1 that the backup does not hold are candidates.
            if (manifestInfo.upgradeType != 1 || isInBackup(key)) {
                return;
            }
            boolean isPrefixInWhiteList = false;
            Iterator<String> whiteListIterator = SafeCollections.iterator(compPrefixWhiteList);
            while (whiteListIterator.hasNext()) {
                String prefix = whiteListIterator.next();
                // Empty prefixes are skipped because startsWith with an empty string is true for
                // every key.
                if (TextUtils.isEmpty(prefix)) {
                    continue;
                }
                if (key.startsWith(prefix)) {
                    isPrefixInWhiteList = true;
                    break;
                }
            }
            if (isPrefixInWhiteList) {
                Logger2.info(LOG_TAG, "component is in white list, key=%s", key);
                return;
            }
            boolean isPrefixInList = false;
            Iterator<String> cleanListIterator = SafeCollections.iterator(cleanCompPrefixList);
            while (cleanListIterator.hasNext()) {
                String prefix = cleanListIterator.next();
                if (TextUtils.isEmpty(prefix)) {
                    continue;
                }
                if (key.startsWith(prefix)) {
                    isPrefixInList = true;
                    break;
                }
            }
            if (!isPrefixInList) {
                return;
            }
            // The usage summary pair is logged as cold-start count and days. With the defaults 100
            // and 15, (120, 16) triggers cleaning while (120, 10) or (80, 30) does not.
            Pair<Integer, Integer> pair = CompResourceVisitHelper.getInstance().getUsageSummary(key);
            Logger2.info(LOG_TAG, "check auto download component: key=%s coldStart=%d  days=%d", key, pair.first, pair.second);
            if (NullUnboxGuard.unboxInteger(pair.first) >= cleanMonitorCount && NullUnboxGuard.unboxInteger(pair.second) >= cleanMonitorDays) {
                // Passes deleteAuto, so the record-first branch applies unless its flow-control
                // check returns true; the result is ignored.
                execCleanByCompKey(key, "deleteAuto");
            }
        };
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("AutoDownloadCompHelper#execClean", action);
    }

    // Once only: divides stored sizes by 1024 where they exceed ten times the configured size
    private void migrateSizeUnits(String[] allKeys) {
        // Returns with the flag still unset when this check is false or the size config is empty,
        // so the migration is tried again on the next report.
        boolean hitAb = AbTestManager.getAbTest().isFlowControl("ab_vita_auto_clean_update_size_5910", true);
        if (!hitAb) {
            return;
        }

        // Once the flag is set the migration never runs again, even if the config changes later.
        if (compInfoStore.getBoolean(UPDATE_SIZE_FLAG_KEY, false)) {
            return;
        }

        IConfigCenter configCenter = VitaContext.getConfigCenter();
        String sizeMapString = configCenter != null ? configCenter.getConfiguration("component.auto_clean_update_size", "") : "";
        // The config maps component keys to expected sizes; unparsable or empty JSON stops the
        // migration here.
        Map<String, Float> sizeMap = (Map<String, Float>) GsonUtil2.fromJson(sizeMapString, new TypeToken<Map<String, Float>>() {
        }.getType());
        if (sizeMap == null || sizeMap.isEmpty()) {
            return;
        }

        // allKeys also holds suffixed keys and the flag; for them the derived size key is absent
        // and reads as 0.
        for (String key : allKeys) {
            float storeSize = compInfoStore.getFloat(key + SIZE_SUFFIX, 0);
            if (sizeMap.containsKey(key) && SafeCollections.get(sizeMap, key) != null) {
                // Example: with a configured 500, a stored 2,000,000 exceeds 5000, so 1953.125 is
                // written, while a stored 4000 stays as it is.
                if (storeSize > NullUnboxGuard.unboxFloat(SafeCollections.get(sizeMap, key)) * 10) {
                    compInfoStore.putFloat(key + SIZE_SUFFIX, storeSize / 1024).commit();
                }
            }
        }

        // Set even when no entry changed.
        compInfoStore.putBoolean(UPDATE_SIZE_FLAG_KEY, true).commit();
    }

    /**
     * Sums the recorded sizes of all cleaned components and reports the total and the count. Not
     * limited to the main process and not gated by the clean switch.
     */
    public void reportAutoCleanData() {
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post(
                "AutoDownloadCompHelper#reportAutoCleanData",
                () -> {
                    float totalSize = 0;
                    long amount = 0;
                    String[] allKeys = compInfoStore.getAllKeys();
                    if (allKeys != null && allKeys.length > 0) {
                        // Migration runs first so that the sum uses corrected sizes.
                        migrateSizeUnits(allKeys);
                        for (String key : allKeys) {
                            if (key.endsWith(BUILD_NO_SUFFIX) || key.endsWith(SIZE_SUFFIX)) {
                                continue;
                            }
                            if (SafeCollections.safeEquals(key, UPDATE_SIZE_FLAG_KEY)) {
                                continue;
                            }
                            // A component without a size entry adds 0 but still counts toward
                            // amount.
                            float storeSize = compInfoStore.getFloat(key + SIZE_SUFFIX, 0);
                            totalSize += storeSize;
                            amount++;
                        }
                    }
                    Logger2.info(LOG_TAG, "report auto download component clean total size, size=%f", totalSize);
                    ReportUtil.report(
                            "autoClean",
                            ConcurrentMapBuilder.of("type", "deleteSum")
                                    .put("deviceOptExpValue", ApmTool.getConfigValue("ab_storage_low_system_device_opt", "0"))
                                    .build(),
                            null,
                            ConcurrentMapBuilder.of("deleteSize", totalSize).build(),
                            ConcurrentMapBuilder.of("amount", amount).build()
                    );
                }
        );
    }

    /**
     * Lists the recorded components as UpdateComp entries; the list is empty while the clean
     * switch is off.
     */
    public List<UpdateComp> getOfflineIndexComps() {
        List<UpdateComp> hasOfflineIndexComps = new ArrayList<>();
        if (!ABUtils.isOpenAutoDownloadClean()) {
            return hasOfflineIndexComps;
        }
        String[] allKeys = compInfoStore.getAllKeys();
        if (allKeys != null) {
            for (String key : allKeys) {
                // Suffixed keys and the migration flag are not components. Every other key yields
                // one entry, with version 0.0.0 and a null build number when those entries are
                // missing.
                if (key.endsWith(BUILD_NO_SUFFIX) || key.endsWith(SIZE_SUFFIX)) {
                    continue;
                }
                if (SafeCollections.safeEquals(key, UPDATE_SIZE_FLAG_KEY)) {
                    continue;
                }
                // component key + version + build number
                hasOfflineIndexComps.add(
                        UpdateComp.fromOfflineIndexComp(key, compInfoStore.getString(key, "0.0.0"), compInfoStore.getString(key + BUILD_NO_SUFFIX, null))
                );
            }
        }
        return hasOfflineIndexComps;
    }

    /**
     * Same listing as getOfflineIndexComps but not gated by the clean switch, so records written
     * while it was on are still returned after it is turned off.
     */
    @Override
    public List<IndexComponent> getAllIndexComponents() {
        List<IndexComponent> list = new ArrayList<>();
        String[] allKeys = compInfoStore.getAllKeys();
        if (allKeys != null) {
            for (String key : allKeys) {
                if (key.endsWith(BUILD_NO_SUFFIX) || key.endsWith(SIZE_SUFFIX)) {
                    continue;
                }
                if (SafeCollections.safeEquals(key, UPDATE_SIZE_FLAG_KEY)) {
                    continue;
                }
                String version = compInfoStore.getString(key, "0.0.0");
                String buildNumber = compInfoStore.getString(key + BUILD_NO_SUFFIX, null);
                IndexComponent component = new IndexComponent(key, version, buildNumber);
                list.add(component);
            }
        }
        return list;
    }

    /**
     * Returns null unless compKey has a bare entry in compInfoStore; the build number may still be
     * null if its entry is missing.
     */
    @Override
    public IndexComponent getIndexComponent(String compKey) {
        if (!compInfoStore.contains(compKey)) {
            return null;
        }
        String version = compInfoStore.getString(compKey, "0.0.0");
        String buildNumber = compInfoStore.getString(compKey + BUILD_NO_SUFFIX, null);
        return new IndexComponent(compKey, version, buildNumber);
    }
}
