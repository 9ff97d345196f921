/*
 * Static facade that forwards module lookups to an IMMKVCompat implementation, obtained lazily
 * from AdapterImplContainer and cached after the first non-null result.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKV;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKVCompat;

public class MMKVCompat {

    private static volatile IMMKVCompat impl;

    /**
     * prefix and permanent pass through unchanged, and the implementation decides what they mean.
     */
    public static IMMKV module(String prefix, boolean permanent) {
        return impl().module(prefix, permanent);
    }

    private MMKVCompat() {
    }

    private static IMMKVCompat impl() {
        if (impl == null) {
            impl = AdapterImplContainer.getInstance(IMMKVCompat.class);
        }
        return impl;
    }
}
