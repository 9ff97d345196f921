/*
 * Lets an image request reuse an image already cached in the same glideUrl.b group, as long as
 * that image's width and quality are at least what the request asks for. An in-memory map keyed by
 * glideUrl.b holds, for each cache key, the ImageVariant recorded for it. a(String, c) adds to
 * this map and persists the group as JSON, b removes from it, and a(c, record) searches it.
 * Nothing happens until a(Set, String) has finished its background load, which opens storage,
 * drops entries whose cache key is not in the given set, and then publishes the map.
 */
package com.valdanor.pinduoduo.glide.cache.relation;

import com.bumptech.glide.b.a.a_2;
import com.bumptech.glide.b.a.c;
import com.bumptech.glide.util.Clock;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.storage.StorageApi;
import com.valdanor.core.storage.StorageManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Web 网络图片的尺寸关联缓存
 *
 */
public class WebImageRelationCache implements a_2 {

    /**
     * Web 网络图片尺寸的关联关系
     * Map<glideUrl.b, Map<缓存 key, ImageVariant>>
     */
    private Map<String, Map<String, ImageVariant>> relations;

    /**
     * key: glideUrl.b value: 对应 Map 的 JSON
     */
    private StorageApi.Store storage;

    /**
     * 读取缓存
     * 实现:
     * 1. 根据 glideUrl.b 获取 Map
     * 2. 遍历 Map，找出首个满足要求的 ImageVariant
     * 3. 如果 requestWidth <= thumbnailWidth && requestQuality <= quality, 返回其 Key，否则返回 null
     *
     * @param glideUrl  解析后的 url
     * @param record 图片加载记录
     */
    @Override
    public synchronized String a(c glideUrl, ImageLoadRecord record) {
        // relations stays null until the background load in a(Set, String) assigns it, so a lookup
        // before then misses without setting tryRelationCache on the record.
        if (relations == null) { return null; }

        record.tryRelationCache = true;
        // 如果找不到对应的缓存，则返回 null
        Map<String, ImageVariant> relationMap = SafeCollections.get(relations, glideUrl.b);
        if (relationMap == null) { return null; }
        // 遍历 map，找到首条满足宽度和质量要求的 key
        for (Map.Entry<String, ImageVariant> entry : relationMap.entrySet()) {
            ImageVariant iv = entry.getValue();
            // The first passing entry in the map's iteration order is returned, not the closest
            // size, so a much larger image can be chosen.
            if (matches(glideUrl, iv)) {
                record.relationCacheUrl = iv.imageUrl;
                Logger2.info("Image.WebImageRelationCache", "reuse cacheImage, requestUrl:" + glideUrl.a
                        + ", cacheImageUrl:" + iv.imageUrl + ", loadId:" + record.loadId);
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Neither request value may exceed the stored one. For example, a request with d=80 and c=300
     * matches a variant of quality 90 and width 400, but not one of quality 90 and width 200.
     */
    private boolean matches(c glideUrl, ImageVariant iv) {
        if (glideUrl.d > iv.quality) {//图片质量不满足要求
            return false;
        }

        if (glideUrl.c > iv.thumbnailWidth) {//图片宽度不满足要求
            return false;
        }
        return true;
    }

    /**
     * 记录缓存 key 与 ImageVariant（url、宽度、质量）的关联，并异步持久化
     *
     * @param firstCacheKey 图片的缓存 key

     * @param glideUrl 解析后的 url
     */
    @Override
    public synchronized void a(String firstCacheKey, c glideUrl) {
        if (relations == null) { return; }

        // The variant takes the request's glideUrl.a, c and d, so later requests in the same group
        // with an equal or smaller c and d can reuse firstCacheKey.
        ImageVariant imageVariant = new ImageVariant(glideUrl.a, glideUrl.c, glideUrl.d);

        // The group map is created on first use, and an existing entry for the same firstCacheKey
        // is overwritten.
        Map<String, ImageVariant> relationMap = SafeCollections.get(relations, glideUrl.b);
        if (relationMap == null) {
            relationMap = new HashMap<>();
            SafeCollections.put(relations, glideUrl.b, relationMap);
        }
        SafeCollections.put(relationMap, firstCacheKey, imageVariant);

        final Map<String, ImageVariant> storedMap = relationMap;
        // Persistence runs on an I/O thread and writes the whole group under glideUrl.b. Because
        // the map is serialized when the task runs, the JSON may include changes made after this
        // call.
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "WebImageRelationCache#storeImage", new NoLogRunnable() {
            @Override
            public void run() {
                String json;
                // Serializing holds the same lock that a and b take while they change this map, so
                // toJson does not iterate the map while it is being modified.
                synchronized (WebImageRelationCache.this) {
                    json = JSONFormatUtils.toJson(storedMap);
                }
                storage.putString(glideUrl.b, json);
            }
        });
    }

    /**
     * 删除对应的映射关系，若 glideUrl.b 下已无映射，则删除整个 Map
     */
    @Override
    public synchronized void b(String firstCacheKey, c glideUrl) {
        if (relations == null) { return; }

        Map<String, ImageVariant> relationMap = SafeCollections.get(relations, glideUrl.b);
        if (relationMap == null) { return; }

        // Only the in-memory maps change here. The JSON stored under glideUrl.b is left as it is
        // and is filtered again on the next load.
        relationMap.remove(firstCacheKey);
        if (SafeCollections.size(relationMap) == 0) { //如果 glideUrl.b 下已无映射,则删除对应的整个 Map
            relations.remove(glideUrl.b);
        }
    }

    @Override
    public void a(Set<String> levelCacheKeys, String directoryName) {
        // This returns at once, and the other methods do nothing until the I/O task assigns
        // relations.
        final Set<String> firstCacheKeys = levelCacheKeys;
        final long start = Clock.now();
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "WebImageRelationCache#init", new Runnable() {
            @Override
            public void run() {
                // storage is opened before relations is set, so the writes that a(String, c)
                // starts once relations is non-null find storage ready.
                storage = StorageManager.getInstance().open("image_relation_cache_" + directoryName, false);
                // Each stored key is a glideUrl.b group written by a(String, c), despite the loop
                // variable's name. If no keys are stored, an empty map is published and nothing is
                // parsed.
                String[] allRelationCacheKeys = storage.allKeys();
                if (EmptyCheck.isEmpty(allRelationCacheKeys)) {
                    relations = new HashMap<>();
                    Logger2.info("Image.WebImageRelationCache",
                            "rebuild WebImageRelationCache, directoryName:%s, cost:%d", directoryName,
                            Clock.elapsedSince(start));
                    return;
                }

                Map<String, Map<String, ImageVariant>> fixRelations = new HashMap<>();
                for (String firstCacheKey : allRelationCacheKeys) {
                    //读取该 key 对应的 Map<缓存 key, ImageVariant>
                    Map<String, ImageVariant> relationMap = JSONFormatUtils.fromJson(
                            storage.getString(firstCacheKey, ""),
                            new TypeToken<Map<String, ImageVariant>>() {
                            });
                    // A group whose JSON yields an empty result is deleted from storage and is not
                    // loaded.
                    if (EmptyCheck.isEmpty(relationMap)) {
                        storage.remove(firstCacheKey);
                    } else {
                        // 遍历并去除无效的关系缓存
                        Iterator<Map.Entry<String, ImageVariant>> iterator = relationMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            String secondCacheKey = iterator.next().getKey();
                            // Entries whose cache key is null or missing from levelCacheKeys are
                            // dropped. For example, stored keys {k1, k2} with only k1 in the set
                            // keep k1; if neither is in the set, the whole group is removed from
                            // storage below.
                            if (secondCacheKey == null || !firstCacheKeys.contains(secondCacheKey)) {
                                iterator.remove();
                            } else if (secondCacheKey == null) {
                                iterator.remove();
                            }
                        }
                        if (SafeCollections.size(relationMap) == 0) {
                            storage.remove(firstCacheKey);
                        } else {
                            SafeCollections.put(fixRelations, firstCacheKey, relationMap);
                        }
                    }
                }
                // The filtered map replaces relations in a single assignment, so lookups see
                // either null or the complete result.
                relations = fixRelations;
                Logger2.info("Image.WebImageRelationCache",
                        "init WebImageRelationCache finish, directoryName:%s, cost:%d, size:%d",
                        directoryName, Clock.elapsedSince(start), SafeCollections.size(fixRelations));
            }
        });
    }
}
