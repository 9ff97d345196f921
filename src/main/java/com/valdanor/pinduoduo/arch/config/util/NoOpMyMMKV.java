/*
 * Implements the store interface without keeping anything: writes are discarded and reads return
 * the caller's default. The *WithCode methods report success, and their decodes carry the default
 * as response data. The plain put methods return false, and getAllKeys gives an empty array.
 */
package com.valdanor.pinduoduo.arch.config.util;

import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;

import java.util.Set;

public class NoOpMyMMKV implements MyMMKV {


    @Override
    public MMKVDataWithCode encodeStringWithCode(String key, String value) {
        // Marked as put although nothing is written, so callers checking isPutDataState see
        // success with no response data.
        return putOnlyResult();
    }

    @Override
    public MMKVDataWithCode decodeStringWithCode(String key, String defaultValue) {
        // Wrapped with put state true, so a caller that checks isPutDataState before using the
        // data gets the default back rather than taking its own fallback.
        return wrapResponse(defaultValue);
    }

    @Override
    public MMKVDataWithCode encodeBoolWithCode(String key, boolean value) {
        return putOnlyResult();
    }

    @Override
    public MMKVDataWithCode decodeBoolWithCode(String key, boolean defaultValue) {
        return wrapResponse(defaultValue);
    }

    @Override
    public MMKVDataWithCode encodeLongWithCode(String key, long value) {
        return putOnlyResult();
    }

    @Override
    public MMKVDataWithCode decodeLongWithCode(String key, long defaultValue) {
        return wrapResponse(defaultValue);
    }

    @Override
    public MMKVDataWithCode encodeIntWithCode(String key, int value) {
        return putOnlyResult();
    }

    @Override
    public MMKVDataWithCode decodeIntWithCode(String key, int defaultValue) {
        return wrapResponse(defaultValue);
    }

    @Override
    public void clear() {

    }

    /**
     * Shared by all four decode methods; the default is held as an Object, so callers cast it back
     * to the type they asked for.
     */
    private MMKVDataWithCode wrapResponse(Object target) {
        MMKVDataWithCode mmkvDataWithCode = new MMKVDataWithCode();
        mmkvDataWithCode.setPutDataState(true);
        mmkvDataWithCode.setResponseData(target);
        return mmkvDataWithCode;
    }

    private MMKVDataWithCode putOnlyResult() {
        MMKVDataWithCode mmkvDataWithCode = new MMKVDataWithCode();
        mmkvDataWithCode.setPutDataState(true);
        return mmkvDataWithCode;
    }

    /**
     * Plain writes return false, unlike the *WithCode writes, so callers of this API see every
     * write as failed.
     */
    @Override
    public boolean put(String key, String value) {
        return false;
    }

    @Override
    public String get(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String remove(String key) {
        // There is no stored value to hand back, so remove always gives null.
        return null;
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        return false;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean putInt(String key, int value) {
        return false;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean putFloat(String key, float value) {
        return false;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean putLong(String key, long value) {
        return false;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean putStringSet(String key, Set<String> set) {
        return false;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> set) {
        // Returns the caller's own set object, not a copy.
        return set;
    }

    @Override
    public String[] getAllKeys() {
        // Empty rather than null, so callers can loop over the keys without a null check.
        return new String[0];
    }
}
