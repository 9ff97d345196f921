package com.valdanor.pinduoduo.arch.config.util;

import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;

import java.util.Set;

/**
 * Store that keeps nothing: every write is dropped and every read hands back the caller's default.
 */
public class NoOpMyMMKV implements MyMMKV {


    /**
     * Reports a successful write even though nothing is stored, so code that checks isPutDataState
     * never sees a failure.
     */
    @Override
    public MMKVDataWithCode encodeStringWithCode(String s, String s1) {
        return putOnlyResult();
    }

    /**
     * Always answers with the passed default and a true state, so readAbTestValue in
     * MonitorMigrateAbTask gets its own default back for every key.
     */
    @Override
    public MMKVDataWithCode decodeStringWithCode(String s, String s1) {
        return wrapResponse(s1);
    }

    @Override
    public MMKVDataWithCode encodeBoolWithCode(String s, boolean b) {
        return putOnlyResult();
    }

    @Override
    public MMKVDataWithCode decodeBoolWithCode(String s, boolean b) {
        return wrapResponse(b);
    }

    @Override
    public MMKVDataWithCode encodeLongWithCode(String s, long l) {
        return putOnlyResult();
    }

    @Override
    public MMKVDataWithCode decodeLongWithCode(String s, long l) {
        return wrapResponse(l);
    }

    @Override
    public MMKVDataWithCode encodeIntWithCode(String s, int i) {
        return putOnlyResult();
    }

    @Override
    public MMKVDataWithCode decodeIntWithCode(String s, int i) {
        return wrapResponse(i);
    }

    @Override
    public void clear() {

    }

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
     * Unlike the WithCode writes, the plain writes report false.
     */
    @Override
    public boolean put(String s, String s1) {
        return false;
    }

    @Override
    public String get(String s, String s1) {
        return s1;
    }

    @Override
    public String remove(String s) {
        return null;
    }

    @Override
    public boolean putBoolean(String s, boolean b) {
        return false;
    }

    @Override
    public boolean getBoolean(String s, boolean b) {
        return b;
    }

    @Override
    public boolean putInt(String s, int i) {
        return false;
    }

    @Override
    public int getInt(String s, int i) {
        return i;
    }

    @Override
    public boolean putFloat(String s, float v) {
        return false;
    }

    @Override
    public float getFloat(String s, float v) {
        return v;
    }

    @Override
    public boolean putLong(String s, long l) {
        return false;
    }

    @Override
    public long getLong(String s, long l) {
        return l;
    }

    @Override
    public boolean putStringSet(String s, Set<String> set) {
        return false;
    }

    @Override
    public Set<String> getStringSet(String s, Set<String> set) {
        return set;
    }

    /**
     * Returns an empty array, not null, so callers can loop over the keys without a null check.
     */
    @Override
    public String[] getAllKeys() {
        return new String[0];
    }
}
