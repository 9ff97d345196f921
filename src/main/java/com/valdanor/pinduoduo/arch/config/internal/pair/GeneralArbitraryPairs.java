/*
 * Turns raw strings from ArbitraryPairs into typed values through the subclass's onParse. Each
 * key's value is wrapped by Functions.cache and stored in a concurrent per-key cache. The cache is
 * emptied on replace, on clear, and whenever updated() reports a change. A private holder object
 * marks a missing or unparseable value, and holderToDefault swaps it for the caller's default
 * before anything is returned.
 */
package com.valdanor.pinduoduo.arch.config.internal.pair;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class GeneralArbitraryPairs<T> extends ArbitraryPairs {
    private Map<String, Supplier<T>> cache = new ConcurrentHashMap<>();
    /**
     * A sentinel created by an unchecked cast of a plain Object. It is compared only by identity
     * and is replaced through holderToDefault on both return paths.
     */
    private final T holder = (T) new Object();
    final int maxSize;

    protected GeneralArbitraryPairs(String version, int maxSize) {
        super(version, DEFAULT_INITIAL_SIZE, maxSize);
        this.maxSize = maxSize;
    }

    protected abstract T onParse(String input);

    @Override
    public void replace(Map<String, String> map, String[] excludeKeys) {
        // The cache is cleared before the native replace, so a later get rebuilds its entries from
        // the new data.
        cache.clear();
        super.replace(map, excludeKeys);
    }

    public void add(T item) {

    }

    public Map<String, T> getGeneralAll(boolean replaceCache) {
        Map<String, String> all = super.getAll();
        Map<String, Supplier<T>> map = new HashMap<>(all.size());
        for (Map.Entry<String, String> entry : all.entrySet()) {
            map.put(entry.getKey(), supply(entry.getValue()));
        }

        // When replaceCache is true, suppliers for every current key are added to the cache. A
        // later get for those keys then skips the native lookup.
        if (replaceCache) {
            cache.putAll(map);
        }

        Map<String, T> ret = new HashMap<>(all.size());
        for (Map.Entry<String, Supplier<T>> entry : map.entrySet()) {
            ret.put(entry.getKey(), holderToDefault(entry.getValue().get(), null));
        }

        return ret;
    }

    protected T holderToDefault(T output, T defaultVal) {
        if (output == holder) {
            return defaultVal;
        }
        return output;
    }

    public T get(String key, T defaultVal) {
        // When the native side reports an update, the whole cache is dropped, and this key is
        // reread and recached.
        boolean update = updated();
        Supplier<T> supplier;
        if (update) {
            cache.clear();
            supplier = null;
        } else {
            // A null key is cached under "" so that the ConcurrentHashMap never receives a null
            // key.
            supplier = cache.get(key == null ? "" : key);
        }
        if (supplier == null) {
            // A null or empty key skips the native lookup, so its value becomes holder. For
            // example, get(null, 5) returns 5.
            supplier = supply(TextUtils.isEmpty(key) ? null : get(key));
            cache.put(key == null ? "" : key, supplier);
        }
        return holderToDefault(supplier.get(), defaultVal);
    }

    private Supplier<T> supply(final String input) {
        return Functions.cache(new Supplier<T>() {

            @Override
            public T get() {
                T obj = null;
                if (input != null) {
                    obj = onParse(input);
                }
                // A null input or null parse result falls back to holder through nullToDefault, so
                // a missing value is also cached and not parsed again.
                obj = Objects.nullToDefault(obj, holder);
                return obj;
            }
        });
    }

    @Override
    public void clear() {
        cache.clear();
        super.clear();
    }
}
