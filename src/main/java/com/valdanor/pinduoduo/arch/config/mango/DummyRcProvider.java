/*
 * Supplies an RcProvider that stores nothing and reports nothing. Its key-value store drops every
 * write and answers every read with the caller's default, and its metadata, device map, uid and
 * architecture strings are empty. The store is built inside a supplier wrapped by Functions.cache.
 * Every hook for reporting, tracking and long-link messages does nothing, so code using this
 * provider runs without a real backend.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.mango.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DummyRcProvider implements RcProvider {
    @Override
    public Supplier<IMangoMmkv> createKv(String mmkvId, boolean generateTimestamp) {
        // Both arguments are ignored, so every store built here behaves the same whatever the id.
        return Functions.cache(new Supplier<IMangoMmkv>() {
            @Override
            public IMangoMmkv get() {
                return new IMangoMmkv() {
                    @Override
                    public boolean put(String key, String value) {
                        // Writes report failure with false and store nothing, so a later get still
                        // returns its default.
                        return false;
                    }

                    @Override
                    public String get(String key, String defaultValue) {
                        // Reads never find a key. For example, get("k", "x") returns "x" even
                        // right after put("k", "y").
                        return defaultValue;
                    }

                    @Override
                    public String remove(String key) {
                        // There is nothing to remove, and an empty string is returned rather than
                        // null.
                        return "";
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
                    public boolean putLong(String key, long value) {
                        return false;
                    }

                    @Override
                    public long getLong(String key, long defaultValue) {
                        return defaultValue;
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
                    public boolean putFloat(String key, float value) {
                        return false;
                    }

                    @Override
                    public float getFloat(String key, float defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public boolean putStringSet(String key, Set<String> value) {
                        return false;
                    }

                    @Override
                    public Set<String> getStringSet(String key, Set<String> defaultValue) {
                        // Returns defaultValue, like the other getters.
                        return defaultValue;
                    }

                    // Nothing is held, so clearing has no effect and getAllKeys always returns an
                    // empty array.
                    @Override
                    public void clear() {

                    }

                    @Override
                    public String[] getAllKeys() {
                        return new String[0];
                    }

                    // The WithCode writes report a successful put state even though nothing is
                    // stored, unlike put, which returns false.
                    @Override
                    public MMKVDataWithCode encodeStringWithCode(String key, String value) {
                        return encodeWithCode();
                    }

                    @Override
                    public MMKVDataWithCode decodeStringWithCode(String key, String defaultValue) {
                        // Decoding echoes the default back as response data with a successful
                        // state. For example, decodeIntWithCode("k", 5) yields data 5, boxed as an
                        // Integer.
                        return decodeWithCode(defaultValue);
                    }

                    @Override
                    public MMKVDataWithCode encodeBoolWithCode(String key, boolean value) {
                        return encodeWithCode();
                    }

                    @Override
                    public MMKVDataWithCode decodeBoolWithCode(String key, boolean defaultValue) {
                        return decodeWithCode(defaultValue);
                    }

                    @Override
                    public MMKVDataWithCode encodeLongWithCode(String key, long value) {
                        return encodeWithCode();
                    }

                    @Override
                    public MMKVDataWithCode decodeLongWithCode(String key, long defaultValue) {
                        return decodeWithCode(defaultValue);
                    }

                    @Override
                    public MMKVDataWithCode encodeIntWithCode(String key, int value) {
                        return encodeWithCode();
                    }

                    @Override
                    public MMKVDataWithCode decodeIntWithCode(String key, int defaultValue) {
                        return decodeWithCode(defaultValue);
                    }

                    // Shared by all decode methods. The default arrives boxed as an Object and is
                    // stored unchanged.
                    private MMKVDataWithCode decodeWithCode(Object data) {
                        final MMKVDataWithCode dataWithCode = new MMKVDataWithCode();
                        dataWithCode.setPutDataState(true);
                        dataWithCode.setResponseData(data);
                        return dataWithCode;
                    }

                    // Shared by all encode methods. Only the state is set, with no response data.
                    private MMKVDataWithCode encodeWithCode() {
                        final MMKVDataWithCode dataWithCode = new MMKVDataWithCode();
                        dataWithCode.setPutDataState(true);
                        return dataWithCode;
                    }
                };
            }
        });
    }

    @Override
    public MetaInfo provideMetaInfo() {
        // The remote config app number, the mango config app number and the AB test key are all
        // empty strings.
        return new MetaInfo("", "", "");
    }

    @Override
    public Map<String, String> getDeviceConfigMap() {
        // A new empty map is returned on each call, so a caller that adds to it affects nothing
        // else.
        return new HashMap<>();
    }

    @Override
    public IControlCenter getControlCenter() {
        // Overrides nothing, so every switch falls back to the interface defaults.
        return new IControlCenter() {
        };
    }

    @Override
    public String provideUid() {
        // An empty uid. The two false answers below turn off reporting of AB tests and config
        // changes.
        return "";
    }

    @Override
    public boolean reportAbToCmt() {
        return false;
    }

    @Override
    public boolean reportMangoConfigToCmt() {
        return false;
    }

    @Override
    public void autoTriggerTrack(Map<String, String> map) {

    }

    @Override
    public String getAppArch() {
        return "";
    }

    @Override
    public void registerLongLinkMsgListener(int pushId, OnLongLinkMsgListener listener) {

    }

  @Override
  public void cmtReport(long timeStamp, Map<String, String> tags, Map<String, String> infos,
      Map<String, Long> counts) {

  }

  @Override
  public void pmmReport(long timeStamp, Map<String, String> tags, Map<String, String> infos,
      Map<String, Long> counts) {

  }

  @Override
  public String getRunTimeArch() {
    return "";
  }
}
