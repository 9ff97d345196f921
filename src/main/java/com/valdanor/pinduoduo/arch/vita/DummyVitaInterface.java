/*
 * Null-returning IVitaInterface: it supplies no request headers and no IVitaMMKV for any
 * arguments.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.util.Map;

public class DummyVitaInterface implements IVitaInterface {
    @Override
    public Map<String, String> assembleRequestHeader() {
        return null;
    }

    @Override
    public IVitaMMKV provideMmkv(String mmapID, boolean isProcessMode, String noProvidePath) {
        return null;
    }
}
