/*
 * A debug override store for A/B experiment flags, kept in a key-value store named "ab-debugger"
 * that is opened only while the debug switch is on. setScanData accepts three input shapes: a
 * plain key-to-boolean map, an inline list of ABItem entries, or a list of keys that are fetched
 * from a debug endpoint. Every path writes serialized ABItem JSON per key and then notifies change
 * consumers and the prepare listener. getAbValue and getStrategyInfo read these overrides back and
 * ignore any entry that carries a reason.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.debugger.bean.AbDebuggerData;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ABConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ABKeyChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.config.util.NoOpMyMMKV;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.RequestBody;

public class AbDebugger extends IDebugger {

    private static final String TAG2 = "PinRC.AbDebugger";
    private static final String ABTEST_DEBUG_PATH = "/api/one/v1/abtest_for_debug";
    private static final String DEV_HOST = "https://apiv2.dev-host.example";
    private static final String META_HOST = "https://meta.config-host.example";
    private static final String DEBUG_KEYS = "debug_keys";

    /**
     * TYPE_LIST and TYPE_OFF are both 0, but they are compared against different fields: TYPE_LIST
     * against the scanned data's type, and TYPE_OFF against each item's type.
     */
    private static final int TYPE_OFF = 0;
    private static final int TYPE_ON = 1;
    private static final int TYPE_UID = 2;
    private static final int TYPE_LIST = 0;

    /**
     * The switch is read from the provider at construction, and initKv opens the real store only
     * if the switch is already on.
     */
    public AbDebugger() {
        mEnable = RemoteConfig.getRcProvider().provideDebugSwitchInfo().abDebuggerSwitch;
        module = "ab";
        Logger2.info(TAG2,
                "HtjBridge ab switch is " + mEnable);
        initKv();
    }

    @Override
    protected void initKv() {
        // The instanceof check means the store is created at most once. A later enable(true) keeps
        // the existing store, and disabling does not swap it back to the no-op store.
        if (mEnable && mDataMMKV instanceof NoOpMyMMKV) {
            mDataMMKV = RemoteConfig.getRcProvider().createKv("ab-debugger", true).get();
        }
    }

    /**
     * Rebuilds a key-to-ABItem map from every stored key. Entries that fail to parse are logged
     * and left out. When the debugger is disabled or holds no keys, the result is the JSON of an
     * empty map.
     */
    @Override
    public String getSerializeResource() {
        ConcurrentHashMap<String, ABItem> abMap = new ConcurrentHashMap<>();
        String[] keys = mDataMMKV.getAllKeys();
        if (mEnable && keys != null && keys.length > 0) {
            for (String key : keys) {
                String abItemStr = mDataMMKV.get(key, "");
                ABItem abItem = GsonUtil.fromJson(abItemStr, ABItem.class);
                if (abItem != null) {
                    SafeCollections.put(abMap, key, abItem);
                } else {
                    Logger2.info(TAG2, "abItem is null, key is " + key + ", abItemStr is " + abItemStr);
                }

            }
            return GsonUtil.toJson(abMap);
        }
        return GsonUtil.toJson(abMap);
    }

    @Override
    public void setScanData(String setData, String data, IDebuggerPrepareListener prepareListener) {
        // When both inputs are present, setData takes priority and data is ignored.
        if (TextUtils.isEmpty(data) && TextUtils.isEmpty(setData)) {
            Logger2.info(TAG2, "ab debug data is empty");
            return;
        }
        if (!mEnable) {
            showError("请打开ab调试开关");
            return;
        }

        // Writes happen only in the main process. In other processes the input is dropped without
        // any message.
        if (!MUtils.isMainProcess()) {
            return;
        }

        if (!TextUtils.isEmpty(setData)) {
            Map<String, Boolean> abMap = GsonUtil.fromJson(setData,
                    new TypeToken<Map<String, Boolean>>() {
                    }.getType());
            if (abMap == null) {
                Logger2.info(TAG2, "setAbData is null");
                return;
            }

            // Each boolean is wrapped in an ABItem and serialized, so the stored format matches
            // the other paths. For example, {"exp_a":true} stores, under "exp_a", the JSON of an
            // ABItem built by setKeyValue("exp_a", true). Entries with a null key or a null value
            // are skipped.
            HashMap<String, String> abItemMap = new HashMap<String, String>();
            for (Map.Entry<String, Boolean> entry : abMap.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                ABItem abItem = new ABItem();
                abItem.setKeyValue(entry.getKey(), NullUnboxGuard.unbox(entry.getValue()));
                String abItemStr = GsonUtil.toJson(abItem);
                SafeCollections.put(abItemMap, entry.getKey(), abItemStr);
            }

            saveSetData(abItemMap, prepareListener);
            Logger2.info(TAG2, "save set ab data: " + setData);

            return;
        }

        AbDebuggerData abDebuggerData = GsonUtil.fromJson(data, AbDebuggerData.class);
        Logger2.info(TAG2, "setScanData data: " + abDebuggerData);
        if (abDebuggerData == null) {
            Logger2.e(TAG2, "scan result is invalid. " + abDebuggerData);
            return;
        }

        // A type of 0 means the items are inline. Any other type sends the keys to the debug
        // endpoint.
        if (abDebuggerData.getType() == TYPE_LIST) {
            saveAbItems(abDebuggerData.getAbItems(), prepareListener);
            return;
        }
        fetchAbDebugData(abDebuggerData, prepareListener);

    }

    private void fetchAbDebugData(AbDebuggerData abDebuggerData, IDebuggerPrepareListener prepareListener) {
        String host = RemoteConfig.instance().isHtjDevEnv() ? DEV_HOST : META_HOST;
        String url = host + ABTEST_DEBUG_PATH;

        RequestBody param = Foundation.instance().resourceSupplier().newJsonBuilder()
                .put(DEBUG_KEYS, abDebuggerData.getAbKeys()).build();
        // Because of callbackOnMain(true), saveAbItems and its dispatches run on the main thread.
        // Network failures and unusable bodies only show a toast.
        QuickCall.ofSDK(url).post(param)
                .callbackOnMain(true)
                .build()
                .enqueue(new QuickCall.Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        if (!response.isSuccessful()) {
                            showError("Network Error: " + response.errorBody());
                            return;
                        }
                        AbDebuggerData abData = GsonUtil.fromJson(response.body(), AbDebuggerData.class);
                        // An empty but non-null list passes this check, but saveAbItems then
                        // returns early, so the prepare listener is not called.
                        if (abData == null || abData.getAbItems() == null) {
                            showError("ab data is empty");
                            return;
                        }
                        saveAbItems(abData.getAbItems(), prepareListener);
                    }

                    @Override
                    public void onFailure(IOException exception) {
                        showError("Network Error: " + exception.getMessage());
                    }
                });
    }

    private void saveAbItems(List<ABItem> abItems, IDebuggerPrepareListener prepareListener) {
        // A null or empty list returns without dispatching anything and without notifying
        // prepareListener.
        if (abItems == null || abItems.isEmpty()) {
            return;
        }
        List<String> key = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(abItems);
        while (iterator.hasNext()) {
            ABItem abItem = (ABItem) iterator.next();
            if (abItem == null || abItem.key == null) {
                continue;
            }
            // The item is serialized before the switch, so TYPE_ON stores it exactly as received.
            String abStr = GsonUtil.toJson(abItem);
            switch (abItem.type) {
                case TYPE_OFF:
                    // An OFF item is stored with value false whatever value it arrived with, which
                    // is why it is serialized again.
                    abItem.value = false;
                    abStr = GsonUtil.toJson(abItem);
                    mDataMMKV.put(abItem.key, abStr);
                    key.add(abItem.key);
                    break;
                case TYPE_ON:
                    mDataMMKV.put(abItem.key, abStr);
                    key.add(abItem.key);
                    break;
                case TYPE_UID:
                    // A UID-scoped item is stored only when the current uid is non-null and equals
                    // ABWorker's data uid. Otherwise it is dropped and left out of the changed-key
                    // list.
                    String uid = RemoteConfig.getRcProvider().provideUid();
                    if (uid != null && SafeCollections.equal(uid, ABWorker.getDataUid())) {
                        mDataMMKV.put(abItem.key, abStr);
                        key.add(abItem.key);
                    }
                    break;
                // Items of an unknown type are not stored, although the log line below still
                // prints them.
                default:
                    break;
            }

            Logger2.info(TAG2, "saveABData data: " + abStr);
        }

        // ABConsumer is dispatched even when no key was saved, and then ABKeyChangeConsumer
        // receives only the keys that were actually written.
        Initializer.getDispatcher().dispatchEvents(new ABConsumer());
        Initializer.getDispatcher().dispatchEvents(new ABKeyChangeConsumer(key));
        if (prepareListener != null) {
            prepareListener.onPrepared();
        }
    }

    private void showError(final String msg) {
        // The toast is posted to the main handler, so showError can be called from any thread. The
        // message is also logged.
        ThreadPool.getInstance().getMainHandler(ThreadBiz.BS).post("ab toast",
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Foundation.instance().app(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
        Logger2.e(TAG2, msg);
    }

    @Override
    protected void dispatchChange(List<String> list) {
        Initializer.getDispatcher().dispatchEvents(new ABKeyChangeConsumer(list));
    }

    /**
     * Returns null when no override is stored, when the stored JSON does not parse, or when the
     * item has a non-empty reason. This method does not check mEnable; that check lives in
     * shouldIntercept.
     */
    public Boolean getAbValue(String expKey) {
        if (mDataMMKV == null || TextUtils.isEmpty(mDataMMKV.get(expKey, null))) {
            return null;
        }
        ABItem abItem = GsonUtil.fromJson(mDataMMKV.get(expKey, ""), ABItem.class);
        if (abItem != null && TextUtils.isEmpty(abItem.reason)) {
            return abItem.value;
        }
        return null;
    }

    /**
     * Uses the same filtering as getAbValue, but returns both the stored value and the item type.
     */
    public ABStrategyInfo getStrategyInfo(String expKey) {
        if (mDataMMKV == null || TextUtils.isEmpty(mDataMMKV.get(expKey, null))) {
            return null;
        }
        ABItem abItem = GsonUtil.fromJson(mDataMMKV.get(expKey, ""), ABItem.class);
        if (abItem != null && TextUtils.isEmpty(abItem.reason)) {
            return new ABStrategyInfo(abItem.value, abItem.type);
        }
        return null;
    }


}
