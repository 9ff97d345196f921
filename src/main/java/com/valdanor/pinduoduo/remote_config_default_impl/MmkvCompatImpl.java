/*
 * Adapts an MmkvSharedPreferences store to the MyMMKV interface, so remote-config code reads and
 * writes typed values through one store opened per module id. Plain put methods forward to the
 * store and report true. The coded variants return the store's MMKV library result, copied into
 * the app's own MMKVDataWithCode bean, and the boolean, long and int encoders also log that result
 * together with the module id. remove, clear and getAllKeys act on the same store.
 */
package com.valdanor.pinduoduo.remote_config_default_impl;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

import java.util.Set;

public class MmkvCompatImpl implements MyMMKV {
    private final MmkvSharedPreferences store;
    private String moduleId;

    /**
     * Opens the store once, under ConfigType.BS and the given module id; enableMultiProcess is
     * passed straight to MmkvFactory, and every later call on this object uses that one store.
     */
    public MmkvCompatImpl(String moduleId, boolean enableMultiProcess) {
        this.moduleId = moduleId;
        store = MmkvFactory.openFromSourceLazy(ConfigType.BS, moduleId, enableMultiProcess, true);
    }

    /**
     * Returns true whatever the store did; a write outcome is reported only by the WithCode
     * methods.
     */
    @Override
    public boolean put(String key, String value) {
        store.putString(key, value);
        return true;
    }

    /**
     * The second argument is passed to the store's getString as the fallback for an absent key.
     */
    @Override
    public String get(String key, String value) {
        return store.getString(key, value);
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        store.putBoolean(key, value);
        return true;
    }

    @Override
    public boolean getBoolean(String key, boolean value) {
        return store.getBoolean(key, value);
    }

    @Override
    public boolean putLong(String key, long value) {
        store.putLong(key, value);
        return true;
    }

    @Override
    public long getLong(String key, long value) {
        return store.getLong(key, value);
    }

    @Override
    public boolean putInt(String key, int value) {
        store.putInt(key, value);
        return true;
    }

    @Override
    public int getInt(String key, int value) {
        return store.getInt(key, value);
    }

    @Override
    public boolean putFloat(String key, float value) {
        store.putFloat(key, value);
        return true;
    }

    @Override
    public float getFloat(String key, float value) {
        return store.getFloat(key, value);
    }

    @Override
    public boolean putStringSet(String key, Set<String> value) {
        store.putStringSet(key, value);
        return true;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> value) {
        return store.getStringSet(key, value);
    }

    /**
     * Copies code, response data and put state from the library result field by field, the same
     * three fields convertResult copies.
     */
    @Override
    public MMKVDataWithCode encodeStringWithCode(String key, String value) {
        com.tencent.mmkv.MMKVDataWithCode mmkvDataWithCode = store.putStringCoded(key, value);
        MMKVDataWithCode mmkv = new MMKVDataWithCode();
        mmkv.setCode(mmkvDataWithCode.getCode());
        mmkv.setResponseData(mmkvDataWithCode.getResponseData());
        mmkv.setPutDataState(mmkvDataWithCode.isPutDataState());
        return mmkv;
    }

    @Override
    public MMKVDataWithCode decodeStringWithCode(String key, String value) {
        return convertResult(store.getStringCoded(key, value));
    }

    @Override
    public MMKVDataWithCode encodeBoolWithCode(String key, boolean value) {
        MMKVDataWithCode mmkvDataWithCode = convertResult(store.putBooleanCoded(key, value));
        // Logs only the put state and response data, whereas the long and int encoders log the
        // whole bean through its string form.
        Logger2.log("PinRC.MMKVCompatImpl", "encode put boolean moduleId: " + moduleId + "  mmkvDataWithCode: "
                + mmkvDataWithCode.isPutDataState() + " resp: " + mmkvDataWithCode.getResponseData());
        return mmkvDataWithCode;
    }

    @Override
    public MMKVDataWithCode decodeBoolWithCode(String key, boolean value) {
        return convertResult(store.getBooleanCoded(key, value));
    }

    @Override
    public MMKVDataWithCode encodeLongWithCode(String key, long value) {
        MMKVDataWithCode mmkvDataWithCode = convertResult(store.putLongCoded(key, value));
        Logger2.log("PinRC.MMKVCompatImpl", "encode put long moduleId: " + moduleId + "  mmkvDataWithCode: " + mmkvDataWithCode);
        return mmkvDataWithCode;
    }

    @Override
    public MMKVDataWithCode decodeLongWithCode(String key, long value) {
        return convertResult(store.getLongCoded(key, value));
    }

    @Override
    public MMKVDataWithCode encodeIntWithCode(String key, int value) {
        MMKVDataWithCode mmkvDataWithCode = convertResult(store.putIntCoded(key, value));
        Logger2.log("PinRC.MMKVCompatImpl", "encode put int moduleId: " + moduleId + "  mmkvDataWithCode: " + mmkvDataWithCode);
        return mmkvDataWithCode;
    }

    @Override
    public MMKVDataWithCode decodeIntWithCode(String key, int value) {
        return convertResult(store.getIntCoded(key, value));
    }

    /**
     * Reads the raw string before removing, because after remove the value is gone; the caller
     * gets back what was stored, or whatever getRawString gives for a missing key.
     */
    @Override
    public String remove(String key) {
        String rst = store.getRawString(key);
        store.remove(key);
        return rst;
    }

    @Override
    public void clear() {
        store.clear();
    }

    @Override
    public String[] getAllKeys() {
        return store.allKeys();
    }

    /**
     * Maps the library's result type onto the app's bean, so MyMMKV's signatures expose no
     * com.tencent.mmkv types.
     */
    private MMKVDataWithCode convertResult(com.tencent.mmkv.MMKVDataWithCode mmkvDataWithCode) {
        MMKVDataWithCode mmkv = new MMKVDataWithCode();
        mmkv.setCode(mmkvDataWithCode.getCode());
        mmkv.setResponseData(mmkvDataWithCode.getResponseData());
        mmkv.setPutDataState(mmkvDataWithCode.isPutDataState());
        return mmkv;
    }

}
