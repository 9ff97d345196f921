/*
 * Fallback RcProvider that does no real work: identity, host and key data come back as empty
 * strings or arrays, reporting hooks drop their input, and createKv hands out a key-value store
 * that keeps nothing. Reads from that store return the caller's default, plain writes return
 * false, and the *WithCode writes report a successful put state without storing the value.
 * RemoteConfig starts with this provider and checks for it to decide whether to build a real
 * config.
 */
package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DummyRcProvider implements RcProvider {
    @Override
    public boolean isForeground() {
        return true;
    }

    /**
     * Both arguments are ignored, and the supplier passed through Functions.cache builds an
     * anonymous MyMMKV whose state lives nowhere, so values written through it cannot be read
     * back.
     */
    @Override
    public Supplier<MyMMKV> createKv(String id, final boolean isMultiProcessMode) {
        return Functions.cache(new Supplier<MyMMKV>() {
            @Override
            public MyMMKV get() {
                return new MyMMKV() {
                    // Returns a new empty set instead of the fallback set the caller supplied.
                    @Override
                    public Set<String> getStringSet(String key, Set<String> set) {
                        return new HashSet<String>();
                    }

                    @Override
                    public boolean putStringSet(String key, Set<String> set) {
                        return false;
                    }

                    @Override
                    public MMKVDataWithCode encodeStringWithCode(String key, String value) {
                        return emptyResult();
                    }

                    @Override
                    public MMKVDataWithCode decodeStringWithCode(String key, String defaultValue) {
                        return wrapResult(defaultValue);
                    }

                    @Override
                    public MMKVDataWithCode encodeBoolWithCode(String key, boolean value) {
                        return emptyResult();
                    }

                    @Override
                    public MMKVDataWithCode decodeBoolWithCode(String key, boolean defaultValue) {
                        return wrapResult(defaultValue);
                    }

                    @Override
                    public MMKVDataWithCode encodeLongWithCode(String key, long value) {
                        return emptyResult();
                    }

                    @Override
                    public MMKVDataWithCode decodeLongWithCode(String key, long defaultValue) {
                        return wrapResult(defaultValue);
                    }

                    @Override
                    public MMKVDataWithCode encodeIntWithCode(String key, int value) {
                        return emptyResult();
                    }

                    @Override
                    public MMKVDataWithCode decodeIntWithCode(String key, int defaultValue) {
                        return wrapResult(defaultValue);
                    }

                    // Builds a decode result carrying the caller's default as response data, with
                    // put state true. For example, decodeIntWithCode("k", 7) yields response data
                    // 7, so every decode looks like a successful read of the default.
                    private MMKVDataWithCode wrapResult(Object value) {
                        MMKVDataWithCode result = new MMKVDataWithCode();
                        result.setPutDataState(true);
                        result.setResponseData(value);
                        return result;
                    }

                    // Encode results set put state true but carry no response data, so a caller
                    // checking the state sees success even though nothing was written.
                    private MMKVDataWithCode emptyResult() {
                        MMKVDataWithCode result = new MMKVDataWithCode();
                        result.setPutDataState(true);
                        return result;
                    }

                    // Nothing is stored, so clearing has nothing to do.
                    @Override
                    public void clear() {

                    }

                    @Override
                    public String get(String key, String defaultValue) {
                        return defaultValue;
                    }

                    // Returns an empty array rather than null, so callers can iterate without a
                    // null check.
                    @Override
                    public String[] getAllKeys() {
                        return new String[0];
                    }

                    @Override
                    public boolean getBoolean(String key, boolean defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public float getFloat(String key, float defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public int getInt(String key, int defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public long getLong(String key, long defaultValue) {
                        return defaultValue;
                    }

                    // Plain puts return false on every call, unlike the *WithCode writes, which
                    // report success.
                    @Override
                    public boolean put(String key, String value) {
                        return false;
                    }

                    @Override
                    public boolean putBoolean(String key, boolean value) {
                        return false;
                    }

                    @Override
                    public boolean putFloat(String key, float value) {
                        return false;
                    }

                    @Override
                    public boolean putInt(String key, int value) {
                        return false;
                    }

                    @Override
                    public boolean putLong(String key, long value) {
                        return false;
                    }

                    // Returns an empty string, not null, whatever the key.
                    @Override
                    public String remove(String key) {
                        return "";
                    }
                };
            }
        });
    }

    /**
     * Empty uid on every call; provideMetaInfo likewise fills all three MetaInfo fields with empty
     * strings.
     */
    @Override
    public String provideUid() {
        return "";
    }

    @Override
    public MetaInfo provideMetaInfo() {
        return new MetaInfo("","","");
    }

    @Override
    public String getRunTimeArch() {
        return "";
    }

    @Override
    public String getAppArch() {
        return "";
    }

    /**
     * The anonymous IControlCenter overrides nothing, so its false defaults keep startup key
     * reporting and MMKV read and write reporting all off.
     */
    @Override
    public IControlCenter getControlCenter() {
        return new IControlCenter() {
        };
    }

    /**
     * Returns an empty array, and getSecretKey an empty string, whatever id is passed.
     */
    @Override
    public byte[] getIv(int id) {
        return new byte[0];
    }

    @Override
    public String getSecretKey(int id) {
        return "";
    }

    /**
     * autoTriggerTrack and pmmReport both drop their arguments without recording anything.
     */
    @Override
    public void autoTriggerTrack(Map<String, String> map) {

    }

    @Override
    public void pmmReport(long id, Map<String, String> strDims, Map<String, String> strValues, Map<String, Long> numValues) {
    }
}
