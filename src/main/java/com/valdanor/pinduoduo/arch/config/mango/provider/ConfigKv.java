/*
 * Keeps remote config entries in a persistent key-value store, each entry a FullValue saved as
 * JSON text, and answers lookups from that store. The store comes from RemoteConfig's provider.
 * init takes a map, or JSON bytes that toMap decodes. It deletes stored keys missing from the map
 * and writes only entries whose JSON changed. It also seeds an LRU cache that pairs each key's
 * JSON text with its parsed object. get reads the stored text and reuses the cached object only
 * when the cached text matches, otherwise it parses again. replace takes a snapshot of every
 * current value, reinitializes from new bytes and returns the keys MUtils reports as changed.
 */
package com.valdanor.pinduoduo.arch.config.mango.provider;

import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.BaseComponentLoggerUtil;
import com.valdanor.pinduoduo.arch.config.mango.IMangoMmkv;
import com.valdanor.pinduoduo.arch.config.mango.bean.ConfigBean;
import com.valdanor.pinduoduo.arch.config.mango.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.mango.newstartup.OnConfigInitListener;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.Loggers;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigKv extends BaseConfigProvider implements IConfigProvider {
    private static final Loggers.TagLogger logger = BaseComponentLoggerUtil.getLogger("Mango.ConfigKv");
    /**
     * Gson is fetched through the supplier each time it is used, not held directly.
     */
    private static Supplier<Gson> gson = Foundation.instance().resourceSupplier().safeGson();
    private final IMangoMmkv kv;

    /**
     * 缓存
     */
    private LruCache<String, Pair<String, FullValue>> jsonParseCache = new LruCache<String, Pair<String, FullValue>>(500 * 1024) {
        // An entry's cost is twice its JSON text length, or 10 when the text is null, against a
        // 500*1024 = 512000 budget; a 1,000-character entry costs 2,000, so about 256 such entries
        // fit before the least recently used are evicted.
        @Override
        protected int sizeOf(String key, Pair<String, FullValue> value) {
            return (value.first == null ? 5 : value.first.length()) * 2;
        }
    };

    /**
     * Opens the store named "mango-config-kv" through the RemoteConfig provider and casts the
     * result to IMangoMmkv.
     */
    public ConfigKv() {
        kv = (IMangoMmkv)
                RemoteConfig.getRcProvider().createKv("mango-config-kv", true).get();
    }

    /**
     * Null data becomes an empty map rather than null, so every stored key is then removed one by
     * one instead of through clear.
     */
    @Override
    public void init(byte[] data, OnConfigInitListener listener) {
        Map<String, FullValue> configMap = toMap(data);
        init(configMap, listener);
    }

    /**
     * A null map wipes the store and returns before any cache update. A map key whose value is
     * null is neither removed nor rewritten, so its old stored text stays.
     */
    @Override
    public void init(Map<String, FullValue> configMap, OnConfigInitListener listener) {
        if (configMap == null) {
            kv.clear();
            return;
        }
        // Stale keys are deleted before writing, so afterwards the store holds no key that is
        // absent from the map.
        final String[] keys = kv.getAllKeys();
        if (keys != null) {
            for (String key : keys) {
                if (key != null && !configMap.containsKey(key)) {
                    kv.remove(key);
                    logger.d("remove key: " + key);
                }
            }
        }

        long start = SystemClock.elapsedRealtime();
        int writeKvSize = 0;
        for (Map.Entry<String, FullValue> entry : configMap.entrySet()) {
            if (null == entry) {
                continue;
            }
            String key = entry.getKey();
            FullValue value = entry.getValue();
            if (key != null && value != null) {
                //存入String
                String jsonText = gson.get().toJson(value);
                String oldText = kv.get(key, null);
                if (!Objects.equals(jsonText, oldText)) {
                    kv.put(key, jsonText);
                    ++writeKvSize;
                }
                // The cache is refreshed even for unchanged entries, so a later get can skip
                // parsing.
                jsonParseCache.put(key, Pair.create(jsonText, value));
            }
        }
        logger.i("ConfigKv Save map to MMKV cost: %sms. writeKv size: %s, entry size: %s. ",
                String.valueOf(SystemClock.elapsedRealtime() - start), writeKvSize, kv.getAllKeys() == null ? 0 : kv.getAllKeys().length);
    }

    /**
     * Falls back to defaultValue when the key is missing, its text is empty or it fails to parse
     * to a non-null FullValue.
     */
    @Override
    public String get(String s, String defaultValue) {
        FullValue fullValue = get(s);
        return fullValue != null ? fullValue.getCurVal() : defaultValue;
    }

    /**
     * Null keys and empty stored text both count as absent.
     */
    private FullValue get(String s) {
        if (s == null) {
            return null;
        }
        IMangoMmkv sp = this.kv;
        FullValue fullValue = null;
        if (sp != null) {
            String text = sp.get(s, (String) null);
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            Pair<String, FullValue> mappingText = jsonParseCache.get(s);
            // The cached object is used only if its text equals what the store holds now;
            // otherwise the text is parsed again and the cache entry replaced.
            if (mappingText != null && Objects.equals(text, mappingText.first)) {
                fullValue = mappingText.second;
            }
            if (fullValue == null) {
                fullValue = (FullValue)
                        gson.get().fromJson(text, FullValue.class);
                if (fullValue != null) {
                    jsonParseCache.put(s, Pair.create(text, fullValue));
                }
            }
        }
        return fullValue;
    }

    /**
     * The snapshot must be taken before init rewrites the store. Null data yields an empty new
     * map, so every stored key is removed and reported by the diff.
     */
    @Override
    public Set<String> replace(byte[] data) {
        Map<String, FullValue> oldCache = getAllConfigs();
        Map<String, FullValue> newCache = toMap(data);

        init(newCache, null);

        return MUtils.calculateChangedConfig(oldCache, newCache);
    }

    @Override
    public boolean clear() {
        kv.clear();
        jsonParseCache.evictAll();
        return true;
    }

    /**
     * Goes through get for each key so that cached objects are reused; keys whose text is empty or
     * unparsable are logged and left out of the result.
     */
    private Map<String, FullValue> getAllConfigs() {
        Map<String, FullValue> map = new HashMap<>();
        String[] keys = kv.getAllKeys();
        if (null == keys) {
            return map;
        }
        long start = SystemClock.elapsedRealtime();
        for (String key : keys) {
            FullValue fullValue = this.get(key);
            if (fullValue != null) {
                map.put(key, fullValue);
            } else {
                logger.e("#getAllConfigs. Find invalid config. key: %s; value: null", key);
            }
        }
        logger.d("#getAllConfigs cost: %sms", (SystemClock.elapsedRealtime() - start));
        return map;
    }

    /**
     * The bytes are decoded with the platform default charset. A missing bean or configs field
     * gives an empty immutable map. Otherwise the bean's own map is returned as is.
     */
    static Map<String, FullValue> toMap(byte[] data) {
        if (data == null) {
            return Collections.emptyMap();
        }
        long start = SystemClock.uptimeMillis();

        ConfigBean configBean = gson.get()
                .fromJson(new String(data), ConfigBean.class);
        Map<String, FullValue> result = configBean != null && configBean.configs != null ?
                configBean.configs :
                Collections.<String, FullValue>emptyMap();

        logger.i("Convert config bytes to object. cost: " + (SystemClock.uptimeMillis() - start) + "ms; byte length: " + data.length);
        return result;
    }

    /**
     * Local saving is allowed only when MUtils reports the main process.
     */
    @Override
    public boolean ableToSaveLocal() {
        return MUtils.isMainProcess();
    }

    /**
     * Nothing is done here on update.
     */
    @Override
    public void configUpdated() {
    }
}
