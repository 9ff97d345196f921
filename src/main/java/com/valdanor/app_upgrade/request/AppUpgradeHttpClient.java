/*
 * Builds and sends the upgrade-check request. `requestUpgrade` joins a debug-dependent host with
 * the upgrade path, gets the JSON body from `buildRequestBody` and hands both to `executeRequest`,
 * which posts once with one retry. The body holds a manual flag, an A/B-gated
 * `last_req_internal_no`, the caller's params (flat or nested) and the device ABI list. A single
 * lazily created instance serves all callers.
 */
package com.valdanor.app_upgrade.request;

import android.os.Build;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.patch.DebugConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class AppUpgradeHttpClient {
    /**
     * `volatile` lets a thread that skips the lock in `getInstance` see a fully constructed
     * instance.
     */
    private static volatile AppUpgradeHttpClient instance = null;

    public static AppUpgradeHttpClient getInstance() {
        // Double-checked locking: the outer check avoids locking once the instance exists, and the
        // inner check stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (AppUpgradeHttpClient.class) {
                if (instance == null) {
                    instance = new AppUpgradeHttpClient();
                }
            }
        }
        return instance;
    }

    private AppUpgradeHttpClient() {
    }


    /**
     * `isSync` only selects `callbackOnMain`; the call is always enqueued, never executed inline.
     */
    private <T> void executeRequest(HttpUrl.Builder builder,
                                    ResourceSupplier.JsonBodyBuilder bodyBuilder,
                                    boolean isSync,
                                    QuickCall.Callback<T> callback) {
        // Logs the whole body before sending, including any caller params.
        Logger.info("Upgrade.AppUpgradeHttpClient", "bodyBuilder: " + bodyBuilder.toString());

        QuickCall call = QuickCall.ofBusiness(builder.build().toString())
                .callbackOnMain(isSync)
                .post(bodyBuilder.build())
                .retryCnt(1)
                .build();
        // Without a callback, the no-argument enqueue is used and the response is not handled
        // here.
        if (callback != null) {
            call.enqueue(callback);
        } else {
            call.enqueue();
        }
    }

    public void requestUpgrade(boolean isSync,
                               Map<String, Object> params,
                               QuickCall.Callback<AppUpgradeInfo> callback,
                               long lastReqInternalNo) {
        HttpUrl.Builder builder = HttpUrl.get(getBaseUrl() + "/api/app/v1/upgrade").newBuilder();
        executeRequest(builder, buildRequestBody(isSync, params, lastReqInternalNo), isSync, callback);
    }

    public ResourceSupplier.JsonBodyBuilder buildRequestBody(boolean isSync, Map<String, Object> params, long lastReqInternalNo) {
        ResourceSupplier.JsonBodyBuilder builder = Foundation.instance()
                .resourceSupplier()
                .newJsonBuilder();
        // `isSync` doubles as the manual flag: true sends "1", false sends "0".
        builder.put("manual", isSync ? "1" : "0");
        // The outer flag defaults to on; when it is off, `last_req_internal_no` is never sent.
        if (AbTestManager.getAbTest().isFlowControl("ab_upgrade_add_last_req_internal_no_53020", true)) {
            long curInternalNo = Foundation.instance().appTools().internalNo();
            Logger.info("Upgrade.AppUpgradeHttpClient","curInternalNo:" + curInternalNo + "&lastReqInternalNo:" + lastReqInternalNo);
            // With this flag on, `lastReqInternalNo` is always sent. Otherwise it is sent only
            // when the current internal number does not exceed it: current 100 and last 100 sends
            // it, current 101 and last 100 omits it.
            if (AbTestManager.getAbTest().isFlowControl("ab_upgrade_cancel_last_interal_no_5580", true)) {
                builder.put("last_req_internal_no", lastReqInternalNo);
            } else {
                if (curInternalNo <= lastReqInternalNo) {
                    builder.put("last_req_internal_no", lastReqInternalNo);
                }
            }
        }
        // Null or empty params add nothing to the body.
        if (params != null && !params.isEmpty()) {
            // The flag defaults to off. When on, the params go nested under one `custom_dims` key.
            // When off, each entry becomes a top-level key, so a param named like an earlier key
            // such as "manual" is put again under that name.
            if (AbTestManager.getAbTest().isFlowControl("app_upgrade_custom_params_use_json_6050", false)) {
                builder.put("custom_dims", params);
            } else {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.put(entry.getKey(), entry.getValue());
                }
            }
        }

        List<String> abiList = new ArrayList<>();
        // `SUPPORTED_ABIS` exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Collections.addAll(abiList, Build.SUPPORTED_ABIS);
        }
        // Falls back to the two legacy ABI fields on older devices, or when the list came back
        // empty.
        if (SafeCollections.size(abiList) == 0) {
            abiList.add(Build.CPU_ABI);
            abiList.add(Build.CPU_ABI2);
        }
        builder.put("arch_list", abiList);
        return builder;
    }

    private static String getBaseUrl() {
        // The debug configuration switches every upgrade check to the test host.
        if (DebugConfig.isDebug) {
            return "https://upgrade-test.example";
        }
        return "https://upgrade.example";
    }
}
