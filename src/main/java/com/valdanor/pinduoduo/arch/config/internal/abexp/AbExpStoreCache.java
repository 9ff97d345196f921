/*
 * Holds AbExpEntry records in a concurrent map keyed by each entry's own key, so a later entry
 * with the same key replaces the earlier one and clearEntries empties them all.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.concurrent.ConcurrentHashMap;

/**
 * pairs 缓存
 */
public class AbExpStoreCache {
    private final ConcurrentHashMap<String, AbExpEntry> entries = new ConcurrentHashMap<>();

    public void addEntry(AbExpEntry entry) {
        SafeCollections.put(entries, entry.key, entry);
    }

    public AbExpEntry getEntry(String key) {
        return SafeCollections.get(entries,key);
    }

    public void clearEntries() {
        entries.clear();
    }

    /**
     * Plain holder; flag is a boxed Boolean and so may be null.
     */
    public static class AbExpEntry {
        public String key;
        public Boolean flag;
        public String value;

        public AbExpEntry(String key, String value, Boolean flag) {
            this.key = key;
            this.flag = flag;
            this.value = value;
        }
    }

}
