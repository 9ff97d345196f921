/*
 * Builds the two POST requests that fetch remote config: an AB call and an experiment call to
 * EXP_PATH. Each picks a host with a fixed fallback and builds a JSON body from its arguments,
 * device details from RomConfigUtils and values from RemoteConfig's provider. Each chooses the
 * digest to send from flags and stored digests in the store from Initializer.getMyMMKV(). The
 * experiment call also carries forced keys, provider extra body fields and provider headers. Both
 * methods only build and return a QuickCall whose callbacks are not delivered on the main thread.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.ConfigEngine;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class HttpHelper implements CommonConstants {
    private static final String LOG_TAG = "PinRC.HttpHelper";

    /**
     * Path of the experiment request; the AB request passes its own literal path from newAbCall.
     */
    static final String EXP_PATH = "/api/app/v2/experiment";

    public static QuickCall newAbCall(String business_id, Supplier<String> app_number, long ab_ver, ConfigEngine.ConfigStores stores) {
        // Before the call is built, this records in the store that the switch was opened; the app
        // number is read from the supplier once, here.
        Initializer.getMyMMKV().putBoolean("has_open_switch", true);
        return buildAbCall("/api/app/v2/abtest", business_id, app_number.get(), ab_ver, stores);
    }

    private static QuickCall buildAbCall(String path, String business_id, String app_number, long ab_ver,
                                         ConfigEngine.ConfigStores stores) {
        ResourceSupplier resourceSupplier = Foundation.instance().resourceSupplier();
        // An empty host from RemoteConfig falls back to a fixed gateway host, so the URL builder
        // is never given an empty host.
        String host = RemoteConfig.getABHost();

        if (TextUtils.isEmpty(host)) {
            host = "rc-gateway.example";
        }

        // encodedPath requires a path that starts with a slash, which both paths used in this
        // class do.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .encodedPath(path)
                .build();
        ResourceSupplier.JsonBodyBuilder jsonBuilder = resourceSupplier.newJsonBuilder()
                .put("app_number", app_number)
                .put("business_id", business_id)
                .put("ab_ver", ab_ver);

        addDeviceInfo(jsonBuilder);

        // 更新开关置位、类型无效或本地数据为空时，发送空 digest
        boolean switchIsNull = Initializer.getMyMMKV().getBoolean("ab_update_flag", false);
        boolean typeInvalid = Initializer.getMyMMKV().getBoolean("type_invalid",false);
        // The local digest variable is what gets logged, so it stays empty whenever an empty
        // digest is sent. The stored ab_digest is sent only when neither flag is set and the AB
        // store has a data file, and it is itself empty if it was never written.
        boolean digestIsNull = switchIsNull || typeInvalid || !stores.getAbNewStore().hasDataFile();
        String digest = "";
        if(digestIsNull) {
            jsonBuilder.put("digest", "");
        } else {
            digest = Initializer.getMyMMKV().get("ab_digest", "");
            jsonBuilder.put("digest", digest);
        }
        jsonBuilder.put("apk_arch", RemoteConfig.getRcProvider().getAppArch());
        jsonBuilder.put("runtime_arch", RemoteConfig.getRcProvider().getRunTimeArch());
        jsonBuilder.put("channel", RemoteConfig.getRcProvider().getChannel());
        Logger2.info(LOG_TAG,
                "ABWorker newBuildCall. path: %s; app_number: %s, "
                        + "business_id: %s, ab_ver: %s, digest: %s", path, app_number, business_id, ab_ver, digest);


        // callbackOnMain(false) keeps response callbacks off the main thread.
        return QuickCall.ofBusiness(url.toString())
                .callbackOnMain(false)
                .post(jsonBuilder.build())
                .build();
    }

    /**
     * Adds the provider's extra request fields to the body; among this class's methods only the
     * experiment call uses it. Keys are cast to String, null or empty keys are skipped, and values
     * are passed through as they are.
     */
    private static void addExtraInfo(ResourceSupplier.JsonBodyBuilder jsonBuilder) {
        Map<?, ?> mapInfo = RemoteConfig.getRcProvider().getRequestExtraInfo();
        if (mapInfo != null && !mapInfo.isEmpty()) {
            Logger2.info(LOG_TAG, "setExtraInfo mapInfo: " + mapInfo);
            for (Map.Entry<?, ?> info : mapInfo.entrySet()) {
                String key = (String) info.getKey();
                if (!TextUtils.isEmpty(key)) {
                    jsonBuilder.put(key, info.getValue());
                }
            }
        }
    }

    /**
     * Times RomConfigUtils.getDeviceInfo and reports the cost in milliseconds as a metric tagged
     * get_device_info_cost_time, then copies every device entry into the body. A null map adds
     * nothing, and null entries are skipped.
     */
    private static void addDeviceInfo(ResourceSupplier.JsonBodyBuilder jsonBuilder) {
        long start = System.currentTimeMillis();
        Map<String, String> deviceInfo = RomConfigUtils.getDeviceInfo();
        long costTime = System.currentTimeMillis() - start;
        Map<String, String> tags = new HashMap<>();
        Map<String, Long> fields = new HashMap<>();
        SafeCollections.put(tags, "type", "get_device_info_cost_time");
        SafeCollections.put(fields, "costTime", costTime);
        RemoteConfig.getRcProvider().pmmReport(10465,tags,null,fields);
        Logger2.info(LOG_TAG,"getDeviceConfigMap cost time: " + costTime + ", setDeviceConfigInfo device infos" + deviceInfo);
        if(deviceInfo != null){
            for(Map.Entry<String, String> entry : deviceInfo.entrySet()){
                if (entry == null) continue;
                jsonBuilder.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static QuickCall newExpCall(Supplier<String> app_key, List<String> forceKeys, long abExpVer, boolean useLatestConfig, long oldAbVer, ConfigEngine.ConfigStores stores) {
        return buildExpCall(app_key, forceKeys, abExpVer, useLatestConfig, oldAbVer, stores);
    }

    public static QuickCall buildExpCall(Supplier<String> app_key, List<String> forceKeys, long abExpVer, boolean useLatestConfig, long oldAbVer,
                                         ConfigEngine.ConfigStores stores) {
        ResourceSupplier resourceSupplier = Foundation.instance().resourceSupplier();
        boolean prod = Foundation.instance().environment().isProd();
        // Host order: the provider's experiment host if non-empty, else RemoteConfig.getExpHost,
        // else a fixed production or test gateway chosen by the environment.
        String host = RemoteConfig.getExpHost(prod);
        String providerHost = RemoteConfig.getRcProvider().getHost().expHost(prod);
        if(!TextUtils.isEmpty(providerHost)){
            host = providerHost;
        } else if(TextUtils.isEmpty(host)) {
            String defaultHost = prod ? "rc-gateway.example" : "rc-gateway-test.example";
            host = defaultHost;
        }
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .encodedPath(EXP_PATH);

        ResourceSupplier.JsonBodyBuilder jsonBuilder = resourceSupplier.newJsonBuilder()
                .put("app_key", app_key.get())
                .put("version", Foundation.instance().appTools().versionName())
                .put("exp_ver", abExpVer)
                .put("support_encrypt", true)
                .put("apk_arch", RemoteConfig.getRcProvider().getAppArch())
                .put("runtime_arch", RemoteConfig.getRcProvider().getRunTimeArch())
                .put("channel", RemoteConfig.getRcProvider().getChannel());
        // For example, useLatestConfig false with oldAbVer 42 adds cfg_ver 42. oldAbVer 0, or
        // useLatestConfig true, leaves cfg_ver out.
        if (!useLatestConfig) {
            if (0l != oldAbVer) {
                jsonBuilder.put("cfg_ver", oldAbVer);
            }
        }

        // 更新开关置位或本地数据为空时，发送空 digest
        String digest = "";
        // Unlike the AB call, there is no type-invalid flag here. The stored exp_ab_digest is sent
        // only when ab_exp_update_flag is false and the experiment store has a data file.
        boolean flag = Initializer.getMyMMKV().getBoolean("ab_exp_update_flag", false);
        boolean digestIsNull = flag || !stores.getAbExpNewStore().hasDataFile();
        if (digestIsNull) {
            jsonBuilder.put("digest", "");
        } else {
            digest = Initializer.getMyMMKV().get("exp_ab_digest", "");
            jsonBuilder.put("digest", digest);
        }
        Logger2.info(LOG_TAG, "ABExpWorker newBuildCall. exp_ver: %s; digest: %s",
                abExpVer, digest);
        // Forced keys become a JSON array of strings under force_update_keys; a null or empty list
        // leaves the field out entirely.
        if (forceKeys != null && SafeCollections.size(forceKeys) > 0) {
            JsonArray jsonArray = new JsonArray();
            Iterator iterator = SafeCollections.iterator(forceKeys);
            while (iterator.hasNext()) {
                jsonArray.add((String) iterator.next());
            }
            jsonBuilder.put("force_update_keys", jsonArray);
        }

        // Device fields and the provider's extra fields are added after all fixed fields of the
        // body.
        addDeviceInfo(jsonBuilder);
        addExtraInfo(jsonBuilder);

        QuickCall.Builder call = QuickCall.ofBusiness(httpUrlBuilder.toString())
                .callbackOnMain(false)
                .post(jsonBuilder.build());

        // Only the experiment call gets provider headers. A null map is logged as an error and the
        // call is built without them, and entries with null values are skipped.
        Map<String, String> requestMap = RemoteConfig.getRcProvider().getRequestExtraHeader();
        if (requestMap == null) {
            Logger2.error(LOG_TAG, "requestMap is null");
            return call.build();
        }
        for (Map.Entry<String, String> entry : requestMap.entrySet()) {
            if (entry.getValue() != null) {
                call.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return call.build();
    }

}
