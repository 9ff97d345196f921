/*
 * Builds and posts the patch-upgrade query. requestPatchUpgrade turns the commit id, the two local
 * patch versions and optional extra info into a JSON body. enqueueRequest then sends it
 * asynchronously through QuickCall and hands the parsed list of PatchUpgradeInfo to the caller's
 * callback. A single instance is created lazily and holds no request state, so calls do not affect
 * each other.
 */
package com.valdanor.pinduoduo.volantis.http;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Tinker - 处理与服务端请求交互的类
 * Kenit - Handle the interaction between kenit and server
 */

public class PatchRequester {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PatchRequester instance;

    public static PatchRequester getInstance() {
        if (instance == null) {
            synchronized (PatchRequester.class) {
                if (instance == null) {
                    instance = new PatchRequester();
                }
            }
        }
        return instance;
    }

    private PatchRequester() {

    }

    /**
     * 请求升级补丁 Request to upgrade patch
     */
    public void requestPatchUpgrade(final String commitId, final long tinkerPatchVersion, final long kenitPatchVersion, final Map<String, Object> patchInfo,
                                    final QuickCall.Callback<List<PatchUpgradeInfo>> callback) {
        // The flag decides where patchInfo goes: nested as basic_dims inside each patch entry when
        // on, or spread into the top level of the body when off.
        boolean abInlineTestDims = AbTestManager.getAbTest().isFlowControl("ab_upgrade_tinker_basic_dims_6200", false);
        ResourceSupplier.JsonBodyBuilder newJsonBuilder = Foundation.instance().resourceSupplier().newJsonBuilder();
        List<Map<String, Object>> innerPatchList = new ArrayList<>();

        // Both entries carry the same commit id and differ only in type and version; versions are
        // sent as strings, so 42 becomes "42".
        Map<String, Object> tinkerPatch = new HashMap<>();
        SafeCollections.put(tinkerPatch, "patch_type", String.valueOf(0));
        SafeCollections.put(tinkerPatch, "patch_version", tinkerPatchVersion + "");
        SafeCollections.put(tinkerPatch, "commit_id", commitId);
        Map<String, Object> kenitPatch = new HashMap<>();
        SafeCollections.put(kenitPatch, "patch_type", String.valueOf(3));
        SafeCollections.put(kenitPatch, "patch_version", kenitPatchVersion + "");
        SafeCollections.put(kenitPatch, "commit_id", commitId);

        if (abInlineTestDims) {
            // A null patchInfo still yields an empty basic_dims object, and the same map object is
            // put into both entries.
            Map<String, Object> basicDims = patchInfo == null ? new HashMap<>() : patchInfo;
            SafeCollections.put(tinkerPatch, "basic_dims", basicDims);
            SafeCollections.put(kenitPatch, "basic_dims", basicDims);
        } else if (patchInfo != null) {
            for (Map.Entry<String, Object> entry : patchInfo.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Entries with an empty key or a null value are skipped rather than sent.
                if (!TextUtils.isEmpty(key) && value != null) {
                    newJsonBuilder.put(key, value);
                }
            }
            // Added only in this branch, so with the flag off and patchInfo null the body has no
            // top-level commit_id.
            newJsonBuilder.put("commit_id", commitId);
        }

        innerPatchList.add(tinkerPatch);
        innerPatchList.add(kenitPatch);

        newJsonBuilder
                .put("manufacturer", Build.MANUFACTURER)
                .put("inner_pacth_list", innerPatchList)
                .put("apk_arch", ApkArchUtil.getApkArch())
                .put("runtime_arch", ApkArchUtil.getCpuAbi());
        if (abInlineTestDims) {
            Logger.info("Upgrade.HttpClient", "request patch(with basic_dims): " + innerPatchList);
        } else {
            Logger.info("Upgrade.HttpClient", "request patch: " + innerPatchList);
        }
        enqueueRequest(HttpUrl.get("https://meta.shop.example/api/app/v2/patch/upgrade").newBuilder(), newJsonBuilder, false, callback);
    }

    private <T> void enqueueRequest(HttpUrl.Builder httpUrlBuilder, ResourceSupplier.JsonBodyBuilder jsonBuilder,
                                    boolean isOnMainThread,
                                    QuickCall.Callback<T> callback) {
        // Callbacks are not forced onto the main thread because requestPatchUpgrade passes false,
        // and retryCnt is set to 1; without a callback the call is still enqueued, just with no
        // listener.
        QuickCall call = QuickCall.ofBusiness(httpUrlBuilder.build().toString())
                .callbackOnMain(isOnMainThread)
                .post(jsonBuilder.build())
                .retryCnt(1)
                .build();
        if (callback != null) {
            call.enqueue(callback);
        } else {
            call.enqueue();
        }
    }
}
