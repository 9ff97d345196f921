/*
 * Holds debug overrides for AB experiment keys, storing each key's ABExpItem as JSON in a
 * dedicated key-value store. Items arrive from inline scanned JSON, passed to the inherited
 * saveSetData, or from a fetched AbExpConfigBean whose items are written by saveAbExpItems.
 * Changed keys are dispatched as an ExpAbKeyChangeConsumer event. The first getAbExpValue for a
 * key sets the item's hasRead flag, persists it, notifies the provider and reports the item to a
 * server in a background task. A successful report re-reads the stored item and writes hasReport
 * back, so the stored flags are what stop repeat notification and reporting.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.text.TextUtils;
import android.widget.Toast;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.debugger.bean.AbExpConfigBean;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ExpAbKeyChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.util.CachedMetaSuppliers;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import xmg.mobilebase.net.request.body.RequestBodyFactory;
import xmg.mobilebase.core.app.runtime.AppRuntime;

/**
 * 扫码设置 AB 实验(monika)调试数据, 读取时通知并上报
 */
public class MonikaDebugger extends IDebugger {

    private static final String LOG_TAG = "PinRC.MonikaDebugger";

    /**
     * The switch is read once and must be set before initKv, which only creates the store when it
     * is on.
     */
    public MonikaDebugger() {
        mEnable = RemoteConfig.getRcProvider().provideDebugSwitchInfo().monikaDebuggerSwitch;
        module = "monika";
        Logger2.info(LOG_TAG, "HtjBridge is monika switch is " + mEnable);

        initKv();
    }

    @Override
    protected void initKv() {
        // Only a NoOpMyMMKV placeholder is replaced, so a disabled debugger keeps reading from the
        // placeholder.
        if (mEnable
                && mDataMMKV instanceof NoOpMyMMKV) {
            mDataMMKV = RemoteConfig.getRcProvider().createKv("exp-ab-debugger", true).get();
        }
    }

    @Override
    public void setScanData(String scanData, String scanJsonDocumentUrl, IDebuggerPrepareListener listener) {
        // The checks run in this order: no data at all, then the switch, then the process, and
        // each one stops the call with its own toast.
        if (TextUtils.isEmpty(scanJsonDocumentUrl) && TextUtils.isEmpty(scanData)) {
            showToast("exp debug data is empty");
            return;
        }
        if (!mEnable) {
            showToast("请打开monika调试开关");
            return;
        }

        if (!MUtils.isMainProcess()) {
            showToast("not main process");
            return;
        }

        // Inline data wins over the document url, which is only requested when scanData is empty.
        if (!TextUtils.isEmpty(scanData)) {
            Map<String, String> monikaData =
                    GsonUtil.fromJson(scanData, new TypeToken<Map<String, String>>() {
                    }.getType());
            if (monikaData == null) {
                Logger2.info(LOG_TAG, "setAbExpData is null");
                return;
            }
            // Each scanned value becomes an ABExpItem built from its key and value, and that
            // item's JSON replaces the raw value under the same key before saveSetData runs.
            // Entries with a null key or value are left untouched.
            for (Map.Entry<String, String> entry : monikaData.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                ABExpPairs.ABExpItem abExpItem = new ABExpPairs.ABExpItem();
                abExpItem.setKeyValue(entry.getKey(), entry.getValue());
                String changedVal = GsonUtil.toJson(abExpItem);
                SafeCollections.put(monikaData, entry.getKey(), changedVal);
            }
            saveSetData(monikaData, listener);
            Logger2.info(LOG_TAG, "save set abExp data: " + scanData);
            return;
        }

        // Sends a GET request for the JSON document, with callbacks on the main thread; the body
        // must parse as an AbExpConfigBean with a non-null item list, or a toast ends the call.
        QuickCall.ofSDK(scanJsonDocumentUrl).get().callbackOnMain(true)
                .build().enqueue(new QuickCall.Callback<String>() {
                    @Override
                    public void onResponse(Response<String> response) {
                        if (!response.isSuccessful()) {
                            showToast("Network Error: " + response.errorBody());
                            return;
                        }

                        AbExpConfigBean info = GsonUtil.fromJson(response.body(), AbExpConfigBean.class);

                        if (info == null || info.getAbExpItems() == null) {
                            showToast("exp data is empty");
                            return;
                        }

                        saveAbExpItems(info.getAbExpItems(), listener);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        showToast("Network Error: " + e.getMessage());
                    }
                });
    }

    private void saveAbExpItems(List<ABExpPairs.ABExpItem> abExpItems, IDebuggerPrepareListener listener) {
        if ((abExpItems == null) || abExpItems.isEmpty()) {
            showToast("saveABExpData empty");
            return;
        }

        // Only keys that are new or whose JSON differs from what is stored are reported as
        // changed, but every item with a key is written, including unchanged ones.
        List<String> changedKeys = new ArrayList<>();
        Iterator<ABExpPairs.ABExpItem> it = SafeCollections.iterator(abExpItems);
        while (it.hasNext()) {
            ABExpPairs.ABExpItem abExpItem = it.next();
            if ((abExpItem == null) || (abExpItem.key == null)) {
                continue;
            }
            String oldJson = mDataMMKV.get(abExpItem.key, null);
            String newJson = GsonUtil.toJson(abExpItem);
            if (oldJson == null) {
                Logger2.info(LOG_TAG, "saveExpABData oldData is null, key is " + abExpItem.key);
                changedKeys.add(abExpItem.key);
            } else if (!SafeCollections.equals(oldJson, newJson)) {
                Logger2.info(LOG_TAG, "saveExpABData oldData and new is not equal: " + abExpItem.key);
                changedKeys.add(abExpItem.key);
            }
            mDataMMKV.put(abExpItem.key, newJson);
            Logger2.info(LOG_TAG, "saveExpABData data: " + newJson);
        }

        // 通知监听者变化
        dispatchChange(changedKeys);

        if (listener != null) listener.onPrepared();
    }

    /**
     * The toast is always posted to the main handler, even from the main thread, so it shows
     * asynchronously; the message is also logged as an error.
     */
    private void showToast(final String toastTxt) {
        ThreadPool.getInstance().getMainHandler(ThreadBiz.BS).post("exp toast", new Runnable() {
            public void run() {
                Toast.makeText(Foundation.instance().app(), toastTxt, Toast.LENGTH_SHORT).show();
            }
        });
        Logger2.error(LOG_TAG, toastTxt);
    }


    @Override
    protected void dispatchChange(List<String> changedKeys) {
        // Dispatch is handed to the shared dispatcher as an event, and the list is passed through
        // without de-duplication or an empty check.
        Initializer.getDispatcher().dispatchEvents(new ExpAbKeyChangeConsumer(changedKeys));
    }

    @Override
    public String getSerializeResource() {
        // When the switch is off or the store has no keys, the JSON of an empty map is returned.
        Map<String, ABExpPairs.ABExpItem> allDatas = new ConcurrentHashMap<>();

        String[] allKeys = mDataMMKV.getAllKeys();
        if (!mEnable || allKeys == null) {
            return GsonUtil.toJson(allDatas);
        }

        // A stored string that does not parse as an ABExpItem is logged and skipped, so one bad
        // entry does not block the others.
        for (String key : allKeys) {
            String abItemStr = mDataMMKV.get(key, "");
            ABExpPairs.ABExpItem abExpItem = GsonUtil.fromJson(abItemStr, ABExpPairs.ABExpItem.class);
            if (abExpItem == null) {
                Logger2.info(LOG_TAG, "abExpItem is null, key is " + key + ", abItemStr is " + abItemStr);
            } else {
                SafeCollections.put(allDatas, key, abExpItem);
            }
        }
        return GsonUtil.toJson(allDatas);
    }

    public String getAbExpValue(String key) {
        String result = null;
        // A null store, or a missing or empty stored value, gives null without parsing anything.
        if (mDataMMKV == null || TextUtils.isEmpty(mDataMMKV.get(key, null))) {
            return result;
        }
        ABExpPairs.ABExpItem abExpItem = GsonUtil.fromJson(mDataMMKV.get(key, ""), ABExpPairs.ABExpItem.class);
        if (abExpItem == null) {
            return null;
        }

        // Reading the value triggers the one-time read handling, so the lookup has side effects,
        // unlike getStrategyInfo.
        markKeyRead(abExpItem);
        return abExpItem.value;
    }

    /**
     * Uses the same lookup as getAbExpValue but does not mark the key read or report it.
     */
    public ABExpStrategyInfo getStrategyInfo(String key) {
        if (mDataMMKV == null || TextUtils.isEmpty(mDataMMKV.get(key, null))) {
            return null;
        }
        ABExpPairs.ABExpItem abExpItem = GsonUtil.fromJson(mDataMMKV.get(key, ""), ABExpPairs.ABExpItem.class);
        if (abExpItem == null) {
            return null;
        }

        return new ABExpStrategyInfo(abExpItem.value, abExpItem.strategy);
    }

    private void markKeyRead(ABExpPairs.ABExpItem abExpItem) {
        // The flag is set on the in-memory item before the task runs, and the task persists it, so
        // later reads parse hasRead as true and only log.
        if ((abExpItem.key != null) && !abExpItem.hasRead) {
            abExpItem.hasRead = true;
            // In the background, the task persists the flag, notifies the provider that the key
            // was read, and then attempts the report.
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "MonikaDebugger#onKeyHasBeenRead", () -> {
                Logger2.info(LOG_TAG, "MonikaDebugger#onKeyHasBeenRead");
                String abItemStr = GsonUtil.toJson(abExpItem);
                mDataMMKV.put(abExpItem.key, abItemStr);
                // notify read
                RemoteConfig.getRcProvider().notifyAbtestDebuggerKeyRead(abExpItem.key);
                reportToServer(abExpItem);
            });
        } else {
            Logger2.info(LOG_TAG, "abExpItem %s has been notified, return", abExpItem);
        }
    }

    private void reportToServer(ABExpPairs.ABExpItem abExpItem) {
        // debug 包不上报
        if (AppBuildConfig.debugMode) {
            Logger2.info(LOG_TAG, "do not report in debug apk, abExpItem %s", abExpItem);
            return;
        }

        // The hasReport check uses the item as parsed when it was read, so a report that already
        // succeeded and was persisted stops a second one.
        if (abExpItem.hasReport) {
            Logger2.info(LOG_TAG, "key-value: %s:%s has been reported, skip", abExpItem.key, abExpItem.value);
            return;
        }

        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "MonikaDebugger#onReportDebuggerData", () -> {
            String hostName = "meta.shop.example";
            // The host depends on the runtime environment, and only the value "test" selects the
            // alternate host.
            if (SafeCollections.equals("test", AppRuntime.getInfo().getEnvironment())) {
                Logger2.info(LOG_TAG, "use htj host");

                hostName = "apiv2.testshop.example";
            }
            HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder()
                    .scheme("https")
                    .host(hostName)
                    .encodedPath("/api/app/v1/experiment/record");

            // The request body carries a list that holds just this item, along with the experiment
            // app key from the cached supplier.
            List<ABExpPairs.ABExpItem> abExpItems = new ArrayList<>();
            abExpItems.add(abExpItem);
            RequestBody requestBody = RequestBodyFactory.Builder.create()
                    .add("items", abExpItems)
                    .add("app_key", CachedMetaSuppliers.abtestAppKey.get())
                    .build();

            QuickCall.ofBusiness(httpUrlBuilder.toString())
                    .callbackOnMain(false)
                    .post(requestBody)
                    .build()
                    .enqueue(new QuickCall.Callback<String>() {
                        @Override
                        public void onResponse(Response<String> response) {
                            // A non-success response or a transport failure is only logged, and
                            // hasReport stays false in the store.
                            if (!response.isSuccessful()) {
                                Logger2.error(LOG_TAG, "report abtest scan data error: %s, errMsg: %s", abExpItem, response.errorBody());
                                return;
                            }
                            // 标记已经上报
                            markReported(abExpItem.key);
                            Logger2.info(LOG_TAG, "report abtest scan data success, %s", abExpItem);
                        }

                        @Override
                        public void onFailure(IOException t) {
                            Logger2.error(LOG_TAG, "report abtest scan data error, %s", abExpItem);
                        }
                    });
        });
    }

    private void markReported(String key) {
        if (mDataMMKV == null) {
            return;
        }

        // The item is re-read from the store and not taken from the captured object, so the flag
        // is added to the latest stored state, including its hasRead flag; a key that is no longer
        // stored, or does not parse, is left alone.
        ABExpPairs.ABExpItem abExpItem = GsonUtil.fromJson(mDataMMKV.get(key, ""), ABExpPairs.ABExpItem.class);
        if (abExpItem == null) {
            return;
        }

        abExpItem.hasReport = true;
        String serializeStr = GsonUtil.toJson(abExpItem);
        Logger2.info(LOG_TAG, "setKeyReported, abExpItemStr is %s", serializeStr);
        mDataMMKV.put(key, serializeStr);
    }
}
