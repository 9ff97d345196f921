/*
 * Sends component status codes to an upload endpoint on the provider host through asynchronous
 * POST requests. uploadComponents uses an AB switch to choose between one bulk request for the
 * whole list and one request per component. Both paths describe each component with the same
 * dimension map. The per-component path only sends components flagged isV3Comp, while the bulk
 * path includes every element of the list. Requests are enqueued with callbacks off the main
 * thread, and their responses are not examined here.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.HttpUrl;

import xmg.mobilebase.net.request.body.RequestBodyFactory;

public class ComponentUploader {

    /**
     * Public status codes for callers; within this class only code 1 is sent, by uploadComponents.
     */
    public static final int UPLOAD_STATUS_CODE_1 = 1;
    public static final int UPLOAD_STATUS_CODE_2 = 2;
    public static final int UPLOAD_STATUS_CODE_3 = 3;
    public static final int UPLOAD_STATUS_CODE_4 = 4;
    public static final int UPLOAD_STATUS_CODE_5 = 5;
    public static final int UPLOAD_STATUS_CODE_6 = 6;
    public static final int UPLOAD_STATUS_CODE_7 = 7;

    /**
     * Returns null when the provider host does not form a valid URL, since HttpUrl.parse gives
     * null for malformed input; both senders then return without sending anything.
     */
    private static HttpUrl buildUploadUrl() {
        String requestUrl = VitaContext.getVitaProvider().providerHost() + "/api/one-gateway-client/zone/v1/component/upload";
        return HttpUrl.parse(requestUrl);
    }

    public static void uploadComponents(List<? extends RemoteComponentInfo> components) {
        // With the switch on, one request carries every component; otherwise each component goes
        // through uploadComponentStatus and gets its own request.
        if (ABUtils.enableBulkUploadV3()) {
            uploadBulkStatus(UPLOAD_STATUS_CODE_1, components);
        } else {
            Iterator iterator = SafeCollections.iterator(components);
            while (iterator.hasNext()) {
                uploadComponentStatus(UPLOAD_STATUS_CODE_1, (RemoteComponentInfo) iterator.next());
            }
        }
    }

    /**
     * Components not flagged isV3Comp are skipped silently. The status code is wrapped in a
     * one-element list to fill the status_code_list field.
     */
    public static void uploadComponentStatus(int statusCode, RemoteComponentInfo componentInfo) {
        if (componentInfo.isV3Comp) {
            uploadStatusCodes(Collections.singletonList(statusCode), componentInfo);
        }
    }

    /**
     * The URL is built before the empty check, so an empty list still resolves the host but sends
     * nothing.
     */
    private static void uploadBulkStatus(int statusCode, List<? extends RemoteComponentInfo> componentInfoList) {
        HttpUrl url = buildUploadUrl();
        if (url == null) {
            return;
        }
        if (EmptyCheck.isEmpty(componentInfoList)) {
            return;
        }
        List<Map<String, Object>> dataList = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(componentInfoList);
        while (iterator.hasNext()) {
            RemoteComponentInfo info = (RemoteComponentInfo) iterator.next();
            // Each item pairs the same single status code with the component's dimension map;
            // three components from uploadComponents yield three items, each with status_code_list
            // [1].
            Map<String, Object> dataMap = ConcurrentMapBuilder.<Object>of("status_code_list", Collections.singletonList(statusCode))
                    .put("dimension", buildComponentDimension(info))
                    .build();
            dataList.add(dataMap);
        }
        // The bulk body nests the per-component items in a data array beside type 1. The single
        // body instead puts status_code_list and dimension at the top level.
        RequestBody requestBody = RequestBodyFactory.Builder.create()
                .add("type", 1)
                .add("data", dataList)
                .build();

        // The call is enqueued without a result handler, so a network failure is neither retried
        // nor reported from here.
        QuickCall.ofBusiness(url.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(requestBody)
                .build()
                .enqueue();
    }

    private static void uploadStatusCodes(List<Integer> statusCodes, RemoteComponentInfo componentInfo) {
        // Repeats the V3 check made by uploadComponentStatus, so this method refuses non-V3
        // components even when called on its own.
        if (!componentInfo.isV3Comp) {
            return;
        }
        HttpUrl url = buildUploadUrl();
        if (url == null) {
            return;
        }
        RequestBody requestBody = RequestBodyFactory.Builder.create()
                .add("type", 1)
                .add("status_code_list", statusCodes)
                .add("dimension", buildComponentDimension(componentInfo))
                .build();

        QuickCall.ofBusiness(url.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(requestBody)
                .build()
                .enqueue();
    }

    /**
     * Copies component fields into the snake_case keys sent as the dimension field; the same map
     * shape is used by both the bulk and the single requests.
     */
    private static Map<String, Object> buildComponentDimension(RemoteComponentInfo info) {
        Map<String, Object> dimensionMap = new HashMap<>();
        SafeCollections.put(dimensionMap, "cpnt_id", info.uniqueName);
        SafeCollections.put(dimensionMap, "version", info.version);
        SafeCollections.put(dimensionMap, "build_no", info.buildNumber);
        SafeCollections.put(dimensionMap, "type", info.type);
        SafeCollections.put(dimensionMap, "private_properties", info.privateProperties);
        SafeCollections.put(dimensionMap, "deploy_id", info.deployId);
        SafeCollections.put(dimensionMap, "release_status", info.releaseStatus);
        SafeCollections.put(dimensionMap, "stage", info.releaseStage);
        SafeCollections.put(dimensionMap, "mcm_group_en_name", info.mcmGroupEnName);
        SafeCollections.put(dimensionMap, "dir_name", info.dirName);
        return dimensionMap;
    }
}
