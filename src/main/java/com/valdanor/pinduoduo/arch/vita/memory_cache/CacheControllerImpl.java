/*
 * Serves component file contents from one process-wide LRU of file bytes, keyed by component id,
 * version and relative path. When the single instance is built, it reads the byte limit, the cache
 * and preload component lists and the background-clean delay from the config center. It then
 * listens for component changes, to drop their entries, and for foreground changes, to empty the
 * cache after a delay in background. Reads check the LRU first and, on a miss, read from disk only
 * for listed components, reporting timing. Every disk read goes through loadIntoCache, which
 * serializes reads per file path.
 */
package com.valdanor.pinduoduo.arch.vita.memory_cache;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.melvetor.android.common.util.IoUtils;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheControllerImpl implements CacheController {
    private static final String TAG = "VitaCacheControllerImpl";
    /**
     * Shared by readers, preload and both clean paths; LruCache.get also marks an entry as most
     * recently used.
     */
    private final ByteArrayLruCache cache;
    /**
     * Null when the memory_cache config string is empty or parses to null, which makes
     * isCacheEnabled false for every component.
     */
    private CacheConfig cacheConfig;
    /**
     * Union of comp ids from every preload config value; stays null when that config is empty or
     * parses to null.
     */
    private Set<String> preloadCompIds;
    private static final String KEY_MEMORY_CACHE = "component.memory_cache";
    private static final String KEY_MAX_CACHE_SIZE = "component.max_cache_size";
    private static final String KEY_BACKGROUND_CLEAN_DELAY_TIME = "component.background_clean_delay_time";
    private static final String KEY_MEMORY_CACHE_PRELOAD = "component.memory_cache_preload";
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, used when the max-size config is empty or not an integer.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE = 3 * 1024 * 1024;
    /**
     * 后台清除时间默认 1 分钟
     */
    private static final int DEFAULT_BACKGROUND_CLEAN_DELAY_TIME = 60 * 1000;
    /**
     * volatile so the double-checked getInstance never hands out a partly constructed instance.
     */
    private static volatile CacheControllerImpl instance;

    private CacheControllerImpl(){
        String configMaxSize = VitaContext.getConfigCenter()
                .getConfiguration(KEY_MAX_CACHE_SIZE, "");
        // A non-numeric value such as "3m" throws NumberFormatException and keeps the default;
        // LruCache throws on a parsed value of zero or below.
        int maxSize = DEFAULT_MAX_CACHE_SIZE;
        try {
            if(!TextUtils.isEmpty(configMaxSize) ){
                maxSize = Integer.parseInt(configMaxSize);
            }
        } catch (Exception e) {
            Logger.e(TAG, "invalid max size", e);
        }
        cache = new ByteArrayLruCache(maxSize);
        String memoryCache = VitaContext.getConfigCenter()
                .getConfiguration(KEY_MEMORY_CACHE, "");
        if(!TextUtils.isEmpty(memoryCache)){
            cacheConfig = GsonUtil2.fromJson(memoryCache, CacheConfig.class);
        }
        loadPreloadConfig();
        scheduleBackgroundClean();

        // Keys include the version, so after an update the old version's entries are removed. On
        // an add, entries already cached under the added id and version are removed so a later
        // read reloads from disk.
        VitaContext.getModuleProvider().getLocalComponentRepo()
                .addListener(new LocalComponentRepo.ComponentListener() {
                    @Override
                    public void onComponentUpdated(LocalComponentInfo oldComp, LocalComponentInfo newComp, boolean needRestart) {
                        Logger.i(TAG, "onCompUpgrade");
                        cleanCache(oldComp);
                    }

                    @Override
                    public void onComponentAdded(LocalComponentInfo comp, boolean deleteOld) {
                        Logger.i(TAG, "onCompRemove");
                        cleanCache(comp);
                    }
                });
    }

    private void scheduleBackgroundClean(){
        String configDelayTime = VitaContext.getConfigCenter()
                .getConfiguration(KEY_BACKGROUND_CLEAN_DELAY_TIME, "");
        // Delay is in milliseconds; an empty or non-integer config keeps 60,000.
        int delayTime = DEFAULT_BACKGROUND_CLEAN_DELAY_TIME;
        try {
            if(!TextUtils.isEmpty(configDelayTime)){
                delayTime = Integer.parseInt(configDelayTime);
            }
        } catch (Exception e) {
            Logger.e(TAG, "invalid delay time", e);
        }
        int finalDelayTime = delayTime;

        // Empties the cache by removing each key of a snapshot copy, so removals never touch the
        // map being iterated.
        Runnable runnable = ()->{
            Logger.i(TAG, "cleanAllCache");
            Map<CacheKey, byte[]> copyMap = cache.snapshot();
            for(Map.Entry<CacheKey, byte[]> entry:copyMap.entrySet()){
                cache.remove(entry.getKey());
            }
        };
        // The same runnable object is posted and removed, which lets removeCallbacks cancel a
        // pending clean. For example, returning to the foreground 30 s after leaving, with the
        // default 60,000 ms delay, keeps the cache.
        VitaContext.getModuleProvider().getForeground().addListener(foreground -> {
            if(!foreground){
                HandlerBuilder.shareHandler(ThreadBiz.BS)
                        .postDelayed("VitaCacheControllerImpl#enableBackgroundClean",
                                runnable, finalDelayTime);
            }else{
               HandlerBuilder.shareHandler(ThreadBiz.BS).removeCallbacks(runnable);
            }
        });
    }

    /**
     * The unsynchronized first check skips locking once built; the second stops two racing threads
     * from each constructing and registering listeners.
     */
    public static CacheControllerImpl getInstance(){
        if(instance == null){
            synchronized (CacheControllerImpl.class){
                if(instance == null){
                    instance = new CacheControllerImpl();
                }
            }
        }
        return instance;
    }


    @Override
    public void preload(VitaComp vitaComp) {
        // Outside the main process preload does nothing; the get methods have no such check.
        if (!VitaUtils.isMainProcess()) {
            Logger.i(TAG, "preloadFromDisk, only use memory cache in main process");
            return;
        }
        // A component with no files, or with an empty id or version, is skipped.
        if (vitaComp == null || TextUtils.isEmpty(vitaComp.getCompId()) ||
                vitaComp.listFiles().isEmpty() || TextUtils.isEmpty(vitaComp.getVersion())) {
            Logger.i(TAG, "preloadFromDisk, invalid vitaComp");
            return;
        }
        Logger.i(TAG, "preloadFromDisk, enter");

        List<Pair<CacheKey, String>> preloadList = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(vitaComp.listFiles());
        while (iterator.hasNext()) {
            String file = (String) iterator.next();
            CacheKey cacheMetaInfo = new CacheKey(vitaComp.getCompId(), vitaComp.getVersion(), file);
            // Files already cached are skipped, and this lookup also refreshes their LRU position;
            // files getFile cannot resolve are skipped too.
            if(cache.get(cacheMetaInfo) != null){
                Logger.i(TAG, "realLoad, already exit in cache");
                continue;
            }
            File f = vitaComp.getFile(file);
            if(f != null){
                String absolutePath = f.getAbsolutePath();
                preloadList.add(new Pair<>(cacheMetaInfo, absolutePath));
            }
        }
        if(preloadList.isEmpty()){
            Logger.i(TAG, "preloadFromDisk, all resources have been loaded into cache");
            return;
        }

        // Reads run on the caller's thread; if a component's files exceed the byte budget, later
        // puts evict earlier ones.
        loadIntoCache(preloadList);
    }


    @Override
    public byte[] getBytesByUri(String compId, String relativePath, String uri, String compVersion) {
        // All four arguments must be non-empty; uri is the file path that gets read on a miss.
        if (TextUtils.isEmpty(compId) || TextUtils.isEmpty(relativePath)
                || TextUtils.isEmpty(compVersion) || TextUtils.isEmpty(uri)) {
            Logger.i(TAG, "getBytes, invalid params");
            return null;
        }
        long startTime = System.nanoTime();
        CacheKey cacheKey = new CacheKey(compId, compVersion, relativePath);
        byte[] bytes = cache.get(cacheKey);
        boolean isEnablePreload = isPreloadEnabled(compId);
        boolean isEnableCache = isCacheEnabled(compId);
        // An empty array is treated as a miss.
        if(bytes != null && bytes.length != 0){
            Logger.i(TAG, "getBytes, hit cache");
            reportAccess(compId, relativePath, startTime, "uri", "true", isEnableCache, isEnablePreload );
            return bytes;
        }
        Logger.i(TAG, "getBytes, not found in cache");
        // Only components on the preload or cache list are read from disk on a miss; others return
        // null with no report. The final get can still be null when the file was empty or the
        // entry was evicted in between.
        if(isEnablePreload || isEnableCache){
            loadIntoCache(Collections.singletonList(new Pair<>(cacheKey, uri)));
            reportAccess(compId, relativePath, startTime, "uri", "false", isEnableCache, isEnablePreload );
            return cache.get(cacheKey);
        }

        return null;
    }

    @Override
    public byte[] getBytes(VitaComp vitaComp, String relativePath) {
        // Unlike getBytesByUri, comp id and version come from vitaComp and are not checked for
        // empty here.
        if (vitaComp == null || TextUtils.isEmpty(relativePath)) {
            Logger.i(TAG, "getBytes, invalid params");
            return null;
        }
        long startTime = System.nanoTime();
        String compId = vitaComp.getCompId();
        String compVersion = vitaComp.getVersion();
        CacheKey cacheKey = new CacheKey(compId, compVersion, relativePath);
        byte[] bytes = cache.get(cacheKey);
        boolean isEnablePreload = isPreloadEnabled(compId);
        boolean isEnableCache = isCacheEnabled(compId);
        if(bytes != null && bytes.length != 0) {
            reportAccess(vitaComp.getCompId(), relativePath, startTime, "session", "true", isEnableCache, isEnablePreload);
            Logger.i(TAG, "getBytes, hit cache");
            return bytes;
        }

        Logger.i(TAG, "getBytes, not found in cache");

        // A null file or empty path returns null without a report, even for listed components.
        File file = vitaComp.getFile(relativePath);
        if ((isEnablePreload || isEnableCache) && file != null) {
            String filePath = file.getAbsolutePath();
            if(!TextUtils.isEmpty(filePath)) {
                loadIntoCache(Collections.singletonList(new Pair<>(cacheKey, filePath)));
                reportAccess(vitaComp.getCompId(), relativePath, startTime, "session", "false", isEnableCache, isEnablePreload);
                return cache.get(cacheKey);
            }
        }
        return null;
    }

    /**
     * The config is a JSON object whose values are CachePreloadConfig; keys are ignored and all
     * comp ids are merged, e.g. {"a":{"comp_infos":[x]},"b":{"comp_infos":[y]}} gives {x, y}.
     */
    private void loadPreloadConfig(){
        String memoryConfig = VitaContext.getConfigCenter()
                .getConfiguration(KEY_MEMORY_CACHE_PRELOAD, "");
        Logger.i(TAG, "addPreloadConfig: %s", memoryConfig);
        if(!TextUtils.isEmpty(memoryConfig)){
            Map<String, CachePreloadConfig> preloadMap = GsonUtil2.fromJson(memoryConfig, new TypeToken<Map<String, CachePreloadConfig>>(){}.getType());
            if(preloadMap == null){
                return;
            }
            if(preloadCompIds == null){
                preloadCompIds = new HashSet<>();
            }
            for(Map.Entry<String, CachePreloadConfig> entry : preloadMap.entrySet()) {
                preloadCompIds.addAll(entry.getValue().getCompIdList());
            }
        }
    }

    /**
     * Works on a snapshot so removals don't disturb the loop; only entries matching both id and
     * version go, so other versions of the same component stay.
     */
    private void cleanCache(LocalComponentInfo oldComp) {
        String compId = oldComp.getCompId();
        String compVersion = oldComp.getCompVersion();
        Map<CacheKey, byte[]> copyMap = cache.snapshot();
        for(Map.Entry<CacheKey, byte[]> entry : copyMap.entrySet()){
            if(SafeCollections.safeEquals(entry.getKey().getCompId(), compId) && SafeCollections.safeEquals(entry.getKey().getCompVersion(), compVersion)){
                Logger.i(TAG, "cleanCache, remove compId = %s, compVersion = %s ", compId, compVersion);
                cache.remove(entry.getKey());
            }
        }
    }

    /**
     * Each pair holds a cache key and the absolute path to read; pairs with an empty path or null
     * key are skipped.
     */
    private void loadIntoCache(List<Pair<CacheKey, String>> loadList) {
        Logger.i(TAG, "realLoad, enter");
        long startTime = System.nanoTime();

        Iterator iterator = SafeCollections.iterator(loadList);
        while (iterator.hasNext()) {
            Pair<CacheKey, String> pair = (Pair<CacheKey, String>) iterator.next();
            String filePath = pair.second;
            CacheKey cacheKey = pair.first;
            if(!TextUtils.isEmpty(filePath) && cacheKey != null){
                Logger.i(TAG, "realLoad, not exit in cache, load cacheMetaInfo = %s", cacheKey);
                // lock per file path so the same file is not read twice concurrently
                synchronized (filePath.intern()) {
                    // Interned strings are one object per distinct value, so equal paths share one
                    // monitor. This second check lets a thread that waited skip a read another
                    // thread just finished.
                    if(cache.get(cacheKey) == null){
                        Logger.i(TAG, "realLoad, start load");
                        byte[] content = IoUtils.readFileToBytes(new File(filePath));
                        // Empty files are never stored, so every request for one reads the disk
                        // again.
                        if(content.length != 0){
                            cache.put(cacheKey, content);
                        }
                    }
                }
            }
        }
        // Duration is in nanoseconds.
        Logger.i(TAG, "realLoad, duration = " + (System.nanoTime() - startTime));
    }


    private boolean isCacheEnabled(String compId){
        if(cacheConfig == null){
            Logger.i(TAG, "enableCache, cacheConfig == null");
            return false;
        }
        // The id set is built on first use from config and experiment flags, then reused.
        boolean result = cacheConfig.getCompIdList().contains(compId);
        Logger.i(TAG, "enableCache, result = " + result);
        return result;
    }

    private boolean isPreloadEnabled(String compId){
        if(preloadCompIds == null){
            Logger.i(TAG, "enablePreload, preloadConfig == null");
            return false;
        }
        boolean result = preloadCompIds.contains(compId);
        Logger.i(TAG, "enablePreload, result = " + result);
        return result;
    }

    private void reportAccess(String compId, String relativePath, long startTime, String loadType, String hit, boolean isEnableCache, boolean isEnablePreload){
        // Preload wins when a component is on both lists, e.g. an id in both sets reports mode
        // "preload".
        String accessType = isEnablePreload? "preload":(isEnableCache? "cache" : "default");
        // cost_time is nanoseconds since the caller's start, so on a miss it includes the disk
        // read.
        ReportUtil.report("cache",
                ConcurrentMapBuilder.of(
                        "comp_id", compId)
                        .put("mode", accessType)
                        .put("hit", hit)
                        .put("type", "cache")
                        .put("relative_path", relativePath)
                        .put("load_type", loadType)
                        .build(),
                null, null,
                ConcurrentMapBuilder.of(
                        "cost_time", Long.valueOf(System.nanoTime() - startTime))
                        .build());
    }
}
