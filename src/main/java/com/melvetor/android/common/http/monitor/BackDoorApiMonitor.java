/*
 * Forwards finished call records, and later response bodies, to a content provider at a fixed
 * authority as JSON strings in a Bundle. As an ApiCallEventDispatcher.Listener, both callbacks
 * first check an Apollo switch that defaults to false. Each then builds its payload and calls the
 * provider only when the authority resolves and its package's signature matches this app's.
 * NetDebugData flattens an ApiCallModel into Gson-serialized fields, including header lists led by
 * the request body or the status code. A non-null MonitorFilter can drop records before they are
 * sent.
 */
package com.melvetor.android.common.http.monitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.arch.foundation.internal.util.GsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public class BackDoorApiMonitor implements ApiCallEventDispatcher.Listener {

    /**
     * Both the signature check and every ContentResolver.call target this authority.
     */
    private static final Uri uri = Uri.parse("content://com.valdanor.htq.net_monitor");
    /**
     * While null, no record is dropped.
     */
    private MonitorFilter filter;

    public static BackDoorApiMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final BackDoorApiMonitor INSTANCE = new BackDoorApiMonitor();
    }

    private BackDoorApiMonitor() {
    }

    @Override
    public void onTaskReport(String taskId, ApiCallModel apiCallEntity) {
        // Checked before the feature switch, so a null model costs no switch lookup.
        if (null == apiCallEntity) {
            return;
        }

        if (!com.valdanor.pinduoduo.apollo.Apollo.getInstance().isEnabled("network_monitor.net_monitor_enabled", false)) {
            return;
        }

        // The filter sees the live ApiCallModel; returning true skips serialization and the
        // provider call.
        if (filter != null && null != apiCallEntity && filter.shouldDrop(apiCallEntity)) {
            return;
        }

        // Serializes the flattened copy, not the model, so the JSON keys come from the
        // SerializedName annotations below.
        NetDebugData netDebugData = new NetDebugData(apiCallEntity);
        String onlineDataStr = GsonUtil.safeGson().create().toJson(netDebugData);
        Bundle bundle = new Bundle();
        bundle.putString("taskId", taskId);
        bundle.putString("netMonitorData", onlineDataStr);
        Context context = com.valdanor.pinduoduo.basekit.ContextHolder.getContext();
        // The provider check runs on every report; any exception thrown by the provider call is
        // logged with its message and swallowed.
        if (context != null && isProviderTrusted(context)) {
            try {
                context.getContentResolver().call(uri, "SEND_NET_DATA", null, bundle);
            } catch (Exception e) {
                PLog.i("BackDoorApiMonitor", e.getMessage());
            }
        }
    }

    @Override
    public void onTaskUpdateResponseModel(String taskId, String responseStr,Headers headers) {
        if (!com.valdanor.pinduoduo.apollo.Apollo.getInstance().isEnabled("network_monitor.net_monitor_enabled", false)) {
            return;
        }

        if(TextUtils.isEmpty(taskId)){
            return;
        }

        // The status line is always "Status Code: 200" on this path, since this callback receives
        // no code.
        ArrayList<String> result = NetDebugData.createResponseHeaderData(headers, 200);

        Bundle bundle = new Bundle();
        bundle.putString("taskId", taskId);
        bundle.putString("responseStr", responseStr);
        bundle.putString("headers", GsonUtil.safeGson().create().toJson(result));
        Context context = com.valdanor.pinduoduo.basekit.ContextHolder.getContext();
        // Same guard as onTaskReport; the method name sent tells the provider this Bundle carries
        // a body, not a full record.
        if (context != null && isProviderTrusted(context)) {
            try {
                context.getContentResolver().call(uri, "SEND_RESPONSE_DATA", null, bundle);
            } catch (Exception e) {
                PLog.i("BackDoorApiMonitor", e.getMessage());
            }
        }
    }

    /**
     * Returns true only when the authority resolves to an installed provider and PackageManager
     * reports SIGNATURE_MATCH between this app's package and the provider's; any exception yields
     * false.
     */
    private static boolean isProviderTrusted(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ProviderInfo info = pm.resolveContentProvider(uri.getAuthority(), 0);
            return info != null
                    && pm.checkSignatures(context.getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH;
        } catch (Exception e) {
            PLog.i("BackDoorApiMonitor", e.getMessage());
            return false;
        }
    }

    /**
     * Gson output shape for one call; field names are fixed by SerializedName, so renaming a Java
     * field does not change the JSON.
     */
    static class NetDebugData {

        @SerializedName("url")
        String url;

        @SerializedName("path")
        String path;

        @SerializedName("code")
        int code;

        @SerializedName("isSuccessful")
        boolean isSuccessful;

        @SerializedName("channelType")
        String channelType;

        @SerializedName("methodType")
        String methodType;

        @SerializedName("startTimeStamp")
        long startTimeStamp;

        @SerializedName("endTimeStamp")
        long endTimeStamp;

        /**
         * Example: startTime 1000 and endTime 1250 give a duration of 250 ms.
         */
        @SerializedName("duration")
        long duration;

        @SerializedName("receiveSize")
        long receiveSize;

        @SerializedName("host")
        String host;

        @SerializedName("responseJsonStr")
        String responseJsonStr;

        @SerializedName("requestJsonStr")
        String requestJsonStr;

        /**
         * These initial empty lists are always replaced by the constructor.
         */
        @SerializedName("responseArrayListStr")
        ArrayList<String> responseArrayListStr = new ArrayList<>();

        @SerializedName("requestArrayListStr")
        ArrayList<String> requestArrayListStr = new ArrayList<>();

        /**
         * Copies scalars directly and builds both header lists from the model's Headers, so the
         * serialized object holds no reference to okhttp3 types.
         */
        NetDebugData(ApiCallModel entity) {
            this.url = entity.url;
            this.path = entity.path();
            this.code = entity.code;
            this.isSuccessful = entity.isSuccessful;
            // A null channel or method type, such as an unmatched HTTP method, becomes the string
            // "unknown".
            this.channelType = entity.channelType != null ? entity.channelType.label : "unknown";
            this.methodType = entity.methodType != null ? entity.methodType.label : "unknown";
            this.startTimeStamp = entity.startTime;
            this.endTimeStamp = entity.endTime;
            this.duration = entity.endTime - entity.startTime;
            this.receiveSize = entity.receiveSize;
            this.host = entity.host();
            this.responseJsonStr = entity.responseJsonStr;
            this.requestJsonStr = entity.requestJsonStr;
            this.requestArrayListStr = createRequestHeaderData(entity.requestHeaders, entity.requestJsonStr);
            this.responseArrayListStr = createResponseHeaderData(entity.responseHeaders, entity.code);
        }

        /**
         * The first entry is always the body line, even when headers are null; e.g. body {"a":1}
         * and one Content-Type header give ["REQUEST-BODY:{"a":1}", "content-type:
         * [application/json]"], with names as toMultimap returns them.
         */
        public static ArrayList<String> createRequestHeaderData(Headers headers, String requestBodyStr) {
            ArrayList<String> result = new ArrayList();
            result.add("REQUEST-BODY:" + requestBodyStr);

            if (headers == null) {
                return result;
            }
            Map mapHeaders = headers.toMultimap();

            if (!mapHeaders.isEmpty()) {
                Iterator iterator = mapHeaders.keySet().iterator();

                while (iterator.hasNext()) {
                    String headerKey = (String) iterator.next();
                    List valueList = (List) mapHeaders.get(headerKey);
                    if (valueList != null) {
                        // List.toString joins repeated values of one header, so two values a and b
                        // appear as "[a, b]".
                        String headerValueStr = valueList.toString();
                        result.add(headerKey + ": " + headerValueStr);
                    }
                }
            }
            return result;
        }

        /**
         * Same layout as the request version but led by "Status Code: " plus the code, so a code
         * of 0 shows when no response header was recorded.
         */
        public static ArrayList<String> createResponseHeaderData(Headers headers, int code) {
            ArrayList<String> result = new ArrayList<>();
            result.add("Status Code: " + code);
            if (headers == null) {
                return result;
            }
            Map mapHeaders = headers.toMultimap();

            if (!mapHeaders.isEmpty()) {
                Iterator iterator = mapHeaders.keySet().iterator();

                while (iterator.hasNext()) {
                    String headerKey = (String) iterator.next();
                    List valueList = (List) mapHeaders.get(headerKey);
                    if (valueList != null) {
                        String headerValueStr = valueList.toString();
                        result.add(headerKey + ": " + headerValueStr);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Returning true for a record stops onTaskReport from sending it.
     */
    public interface MonitorFilter {

        boolean shouldDrop(ApiCallModel data);
    }
}
