/*
 * Keeps debug overrides for remote config values in a dedicated key-value store, each key holding
 * a JSON list of FullValue entries. Overrides arrive either as inline scanned JSON, which is
 * handed to the inherited saveSetData, or as a fetched payload that is signature-checked,
 * decrypted, decoded and written key by key. After a write, the changed keys go to the Dispatcher
 * once de-duplicated. Reads go through readConfigValue, which takes the first entry that passes
 * its app-version limit and has a non-empty current value. The constructor must read the switch
 * before initKv, because the store is only created when debugging is enabled.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.DecryptInterceptor;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.config.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.config.util.NoOpMyMMKV;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.basekit.util.BytesUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

/**
 * Relies on the inherited mEnable, mDataMMKV and module fields, and on saveSetData for inline
 * scans.
 */
public class ConfigDebugger extends IDebugger {

    private static final String LOG_TAG = "PinRC.ConfigDebugger";

    public ConfigDebugger() {
        // The switch is read once here, so a later change to the provider's debug switch has no
        // effect on this instance.
        mEnable = RemoteConfig.getRcProvider().provideDebugSwitchInfo().configDebuggerSwitch;
        module = "config";
        Logger2.info(LOG_TAG, "HtjBridge config switch is " + mEnable);
        initKv();
    }

    @Override
    protected void initKv() {
        // Only a NoOpMyMMKV placeholder is swapped for a real store, so an instance that already
        // holds a real store keeps it, and a disabled debugger keeps the placeholder.
        if (mEnable
                && mDataMMKV instanceof NoOpMyMMKV) {
            mDataMMKV = RemoteConfig.getRcProvider().createKv("config-debugger", true).get();
        }
    }

    @Override
    public void setScanData(
            String scanData,
            String url,
            IDebuggerPrepareListener listener) {
        // Outside the main process the call returns silently, while a disabled switch still shows
        // a toast.
        if (!MUtils.isMainProcess()) {
            return;
        }

        if (!mEnable) {
            showToast("please enable config debugger");
            return;
        }

        // Inline scan data takes precedence, so the url is only fetched when scanData is null or
        // empty.
        if (!TextUtils.isEmpty(scanData)) {
            Map<String, String> configData =
                    GsonUtil.fromJson(scanData, new TypeToken<Map<String, String>>() {
                    }.getType());
            if (configData == null) {
                Logger2.info(LOG_TAG, "setConfigData is null");
                return;
            }
            // Each plain value becomes a one-element FullValue list whose default value is the
            // scanned string; for example {"k":"1"} ends up mapping k to the JSON of a list
            // holding one FullValue with defVal "1". Entries with a null key or value are left
            // untouched.
            for (Map.Entry<String, String> entry : configData.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                List<FullValue> fullValueList = new ArrayList<>();
                FullValue fullValue = new FullValue();
                fullValue.setDefVal(entry.getValue());
                Logger2.info(LOG_TAG, "fullValue is " + fullValue);
                fullValueList.add(fullValue);
                String changedVal = GsonUtil.toJson(fullValueList);
                // The wrapped JSON overwrites the value of a key that already exists in the map
                // being iterated, so the map passed to saveSetData carries serialized lists and
                // not raw strings.
                SafeCollections.put(configData, entry.getKey(), changedVal);
            }
            saveSetData(configData, listener);
            Logger2.info(LOG_TAG, "save set config data: " + scanData);
            return;
        }

        fetchRemoteConfig(url, listener);
    }

    private void fetchRemoteConfig(String url, IDebuggerPrepareListener listener) {
        // An empty url ends the call with no toast and no listener callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Callbacks are delivered on the main thread, so the toasts raised inside them run
        // directly.
        QuickCall.ofSDK(url).callbackOnMain(true).build().enqueue(new QuickCall.Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    showToast("Network Error: " + response.errorBody());
                    return;
                }

                // The empty array is the fallback when no raw OkHttp response is present; it
                // decodes to an empty string, which saveConfigData ignores.
                byte[] newS = new byte[0];
                okhttp3.Response rawResponse = response.rawResponse();
                ResponseBody body = response.body();
                if (body == null) {
                    showToast("Network Error: respBody is null");
                    return;
                }

                byte[] decrypted;
                try {
                    byte[] bytes = body.bytes();
                    // Verification sees the raw response together with the body bytes, and
                    // decryption uses one of that response's headers, so the raw response has to
                    // be read before the body is consumed.
                    SignVerifyInterceptor.verify(new Pair<>(rawResponse, bytes));
                    decrypted = rawResponse != null ? DecryptInterceptor.decrypt(bytes, rawResponse.header("x-cos-meta-config-s")) : newS;
                } catch (IOException e) {
                    // Any IOException from reading, verifying or decrypting is routed to the same
                    // toast that a transport failure shows, and nothing is saved.
                    onFailure(e);
                    return;
                }

                String configData = new String(BytesUtil.decode(decrypted));
                saveConfigData(configData, listener);
            }

            @Override
            public void onFailure(IOException e) {
                showToast("Network Error: " + e.getMessage());
            }
        });
    }

    private void saveConfigData(String configData, IDebuggerPrepareListener listener) {
        if (TextUtils.isEmpty(configData)) {
            return;
        }

        // The fetched payload must map each key to a list of FullValue; if it fails to parse into
        // that shape, nothing is saved.
        Map<String, List<FullValue>> configs =
                GsonUtil.fromJson(configData, new TypeToken<Map<String, List<FullValue>>>() {
                }.getType());
        if (configs == null) {
            return;
        }

        List<String> changedKeys = new ArrayList<>();
        for (Map.Entry<String, List<FullValue>> entry : configs.entrySet()) {
            if (entry == null) continue;
            Logger2.info(LOG_TAG, "config key is " + entry.getKey() + ", config value is " + entry.getValue());
            // Each list is re-serialized and stored as is, and every key in the payload counts as
            // changed even when its stored value is the same.
            mDataMMKV.put(entry.getKey(), GsonUtil.toJson(entry.getValue()));
            changedKeys.add(entry.getKey());
        }
        // The listener hears about the update before change dispatch, so it runs before
        // subscribers see the new keys.
        if (listener != null) listener.onPrepared();
        dispatchChange(changedKeys);
    }

    private void showToast(final String toastTxt) {
        // Toasts need a Looper thread; off the main thread the toast is posted to the main handler
        // instead of being shown directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(Foundation.instance().app(), toastTxt, Toast.LENGTH_SHORT).show();
        } else {
            ThreadPool.getInstance().getMainHandler(ThreadBiz.BS).post("config toast", new Runnable() {
                public void run() {
                    Toast.makeText(Foundation.instance().app(), toastTxt, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Every toast message is also written to the error log.
        Logger2.error(LOG_TAG, toastTxt);
    }


    @Override
    protected void dispatchChange(List<String> changedKeys) {
        // The set removes duplicate keys, and an empty list skips dispatch entirely.
        Set<String> set = new HashSet<>(changedKeys);
        if (set.size() > 0) {
            Dispatcher.get().onConfigChange(set);
        }
    }

    public String getConfigValue(String key) {
        String result = null;
        // When the switch is off the result is always null, whatever the store holds.
        if (!mEnable) {
            return result;
        }
        result = readConfigValue(key);
        return result;
    }

    @Override
    public String getSerializeResource() {
        Map<String, String> configMap = getAllConfig();
        return GsonUtil.toJson(configMap);
    }

    public Map<String, String> getAllConfig() {
        if (!mEnable) {
            return Collections.emptyMap();
        }

        // Returns an empty map when disabled or when the store has no keys.
        String[] allConfigKeys = mDataMMKV.getAllKeys();
        if (allConfigKeys == null || allConfigKeys.length <= 0) {
            return Collections.emptyMap();
        }
        Map<String, String> allConfigMap = new HashMap<>(allConfigKeys.length);
        for (String baseKey : allConfigKeys) {
            String value = readConfigValue(baseKey);
            // Keys whose stored list yields no usable value are left out of the map.
            if (!TextUtils.isEmpty(value)) {
                SafeCollections.put(allConfigMap, baseKey, value);
            }
        }

        return allConfigMap;
    }

    /**
     * Returns null for an empty key, a missing or empty stored string, or a list that fails to
     * parse or is empty.
     */
    private String readConfigValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        String content = mDataMMKV.get(key, (String) null);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        List<FullValue> contents = GsonUtil.fromJson(content, new TypeToken<List<FullValue>>() {
        }.getType());
        if (contents == null || SafeCollections.size(contents) <= 0) {
            return null;
        }

        // List order decides the result; for [limit fails with curVal "x", limit passes with
        // curVal "", limit passes with curVal "y"] the loop skips the first two and returns "y",
        // and if no entry qualifies the result is null.
        Iterator<FullValue> it = SafeCollections.iterator(contents);
        while (it.hasNext()) {
            FullValue fullValue = it.next();
            if (fullValue == null) {
                continue;
            }
            if (fullValue.meetAppVerLimit()) {
                String curVal = fullValue.getCurVal();
                if (!TextUtils.isEmpty(curVal)) {
                    return curVal;
                }
            }
        }

        return null;
    }

}
