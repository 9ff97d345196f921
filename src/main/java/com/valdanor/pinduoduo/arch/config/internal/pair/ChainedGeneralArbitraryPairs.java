/*
 * Layers one GeneralArbitraryPairs over another. A lookup tries this instance's own native store
 * first and falls back to next. Parsing is delegated to next.onParse, and clear empties both
 * layers.
 */
package com.valdanor.pinduoduo.arch.config.internal.pair;

import java.util.Map;

public final class ChainedGeneralArbitraryPairs<T> extends GeneralArbitraryPairs<T> {
    private final GeneralArbitraryPairs<T> next;

    public ChainedGeneralArbitraryPairs(String version, GeneralArbitraryPairs<T> next) {
        // The capacity limit is taken from next, so both layers share the same maxSize.
        super(version, next.maxSize);
        this.next = next;
    }


    @Override
    public synchronized T get(String key, T defaultVal) {
        T val = super.get(key, null);
        if (val == null) {
            val = next.get(key, defaultVal);
        }
        return val;
    }


    @Override
    public Map<String, T> getGeneralAll(boolean replaceCache) {
        Map<String, T> ret = super.getGeneralAll(replaceCache);
        Map<String, T> nextMap = next.getGeneralAll(replaceCache);
        // Own entries are written over next's map, so this layer wins on shared keys. For example,
        // a=1 in next and a=2 here yields a=2.
        nextMap.putAll(ret);
        return nextMap;
    }

    public GeneralArbitraryPairs<T> getNext() {
        return next;
    }

    @Override
    protected T onParse(String input) {
        return next.onParse(input);
    }

    @Override
    public synchronized void clear() {
        next.clear();
        super.clear();
    }
}
