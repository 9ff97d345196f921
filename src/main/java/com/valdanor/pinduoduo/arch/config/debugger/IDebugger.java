/*
 * The base class for module debuggers that keep overrides in a key-value store. It holds the
 * enable flag, the module name and the store. The store is a no-op until a subclass's initKv
 * replaces it. clear and saveSetData change the store and then pass the affected keys to the
 * subclass's dispatchChange, so each subclass decides when its store opens and how changes are
 * announced.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.config.util.NoOpMyMMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class IDebugger {
    private static final String TAG = "PinRC.IDebugger";

    /**
     * The field is volatile, so a flag changed by enable on one thread is seen by readers on other
     * threads.
     */
    protected volatile boolean mEnable;

    protected String module;

    /**
     * Starting with a no-op store lets reads and writes before initKv work without null checks.
     */
    protected MyMMKV mDataMMKV = new NoOpMyMMKV();

    /**
     * initKv runs after the flag is set, so turning the debugger on at runtime can open the real
     * store.
     */
    public void enable(boolean enable) {
        Logger2.info(TAG, module + " Debugger enable: " + enable);
        mEnable = enable;
        initKv();
    }

    protected abstract void initKv();

    public abstract String getSerializeResource();

    public abstract void setScanData(String setData, String data, IDebuggerPrepareListener prepareListener);

    protected abstract void dispatchChange(List<String> list);

    /**
     * Runs only in the main process. A null key clears the whole store, while a non-null key is
     * removed only if it holds a value. dispatchChange is called even when no key changed.
     */
    public void clear(String key) {
        if (!MUtils.isMainProcess()) {
            return;
        }
        Logger2.info(TAG, module + " remove key: " + key);
        List<String> list = new ArrayList<>();
        if (key != null) {
            String value = mDataMMKV.get(key, null);
            if (value != null) {
                mDataMMKV.remove(key);
                list.add(key);
            }
        } else {
            String[] keys = mDataMMKV.getAllKeys();
            if (keys != null && keys.length > 0) {
                mDataMMKV.clear();
                list.addAll(Arrays.asList(keys));
            }
        }
        dispatchChange(list);
    }

    /**
     * Does nothing for a null or empty map. Otherwise it writes every entry, notifies
     * prepareListener first, and then dispatches the written keys.
     */
    protected void saveSetData(Map<String, String> setDataMap, IDebuggerPrepareListener prepareListener) {
        if (setDataMap != null && SafeCollections.size(setDataMap) > 0) {
            List<String> key = new ArrayList<>();
            for (Map.Entry<String, String> entry : setDataMap.entrySet()) {
                if (entry == null) {
                    continue;
                }
                mDataMMKV.put(entry.getKey(), entry.getValue());
                key.add(entry.getKey());
            }
            if (prepareListener != null) {
                prepareListener.onPrepared();
            }
            dispatchChange(key);
        }
    }

    /**
     * The key is ignored, so the decision rests only on the enable flag.
     */
    public boolean shouldIntercept(String key) {
        return mEnable;
    }

}
