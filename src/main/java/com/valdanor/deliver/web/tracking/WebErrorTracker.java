/*
 * Turns WebView error callbacks into string-map payloads and sends them through PmmReportUtil. The
 * error, HTTP error, SSL and render-process handlers fill callback-specific fields, then hand off
 * to reportTrack. reportTrack stamps the event name, an integer error code, optional web-core
 * fields and the retry flag. trackHighFrequency differs: it sends a count as a long tag directly.
 * Each PatchProxy guard boxes the boolean retry flag as a byte 1 or 0.
 */
package com.valdanor.deliver.web.tracking;

import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.web.fastjs.FastJsInitializer;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.UrlUtils2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;
import java.util.Map;

import garnolix.webkit.WebResourceError;
import garnolix.webkit.WebView;
import garnolix.webviewbridge.MecoCoreUtil;

public class WebErrorTracker {
    public static PatchInvoker efixTag;

    /**
     * 上报web_error
     */
    public static void onReceivedError(String pageUrl, WebView webView, WebResourceRequest request, WebResourceError error, boolean isRetry) {
        if (PatchProxy.proxy(new Object[]{pageUrl, webView, request, error, Byte.valueOf(isRetry ? (byte) 1 : (byte) 0)}, null, efixTag, true, 2662).isSupported) {
            return;
        }
        // Both objects are dereferenced below, so a null one drops the report silently instead of
        // throwing.
        if (request == null || error == null) {
            return;
        }
        // Any exception while reading the request or error is logged and swallowed, so an
        // Exception here does not propagate to the caller.
        try {
            String errorUrl = request.getUrl().toString();
            String errorMessage = error.getDescription().toString();
            PLog.i("WebClientErrorTrackUtil", "WebFragment error_code:" + error.getErrorCode() + "||error_message:" + errorMessage + "||failing_url:" + errorUrl + "||method:" + request.getMethod() + "||is_for_main_frame:" + (request.isForMainFrame() ? "1" : "0"));
            Map<String, String> payload = new HashMap<>();
            payload.put("error_code", String.valueOf(error.getErrorCode()));
            payload.put("error_msg", errorMessage);
            payload.put("error_url", errorUrl);
            payload.put("method", request.getMethod());
            payload.put("page_url", pageUrl);
            Map<String, String> requestHeaders = request.getRequestHeaders();
            if (requestHeaders != null) {
                // Only the Meco-Replaced-Host header is copied, and only when the request exposes
                // a header map.
                payload.put("meco_replaced_host", SafeCollections.get(requestHeaders, "Meco-Replaced-Host"));
            }

            payload.put("is_for_main_frame", request.isForMainFrame() ? "1" : "0");
            // isRedirect exists from API 24 (N); its own try keeps a failure there from dropping
            // the whole report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    payload.put("is_redirect", request.isRedirect() ? "1" : "0");
                } catch (Exception e) {
                    PLog.e("WebClientErrorTrackUtil", Log.getStackTraceString(e));
                }
            }
            PLog.i("WebClientErrorTrackUtil", "onReceiveErrorTrack payload: " + payload);
            // reportTrack writes error_code again from this same int, so the two values match.
            reportTrack("web_error", payload, error.getErrorCode(), isRetry);
        } catch (Exception e) {
            PLog.e("WebClientErrorTrackUtil", Log.getStackTraceString(e));
        }
    }

    /**
     * 上报web_http_error
     */
    public static void onReceivedHttpError(String pageUrl, WebView webView, WebResourceRequest request, WebResourceResponse errorResponse, boolean isRetry) {
        if (PatchProxy.proxy(new Object[]{pageUrl, webView, request, errorResponse, Byte.valueOf(isRetry ? (byte) 1 : (byte) 0)}, null, efixTag, true, 2664).isSupported) {
            return;
        }
        if (request == null || errorResponse == null) {
            return;
        }
        try {
            String errorUrl = request.getUrl().toString();
            int statusCode = errorResponse.getStatusCode();
            // Favicon requests are skipped before logging, so a missing site icon never produces a
            // report.
            if (errorUrl.endsWith("/favicon.ico")) {
                return;
            }
            PLog.w("WebClientErrorTrackUtil", "onReceivedHttpError, url : " + errorUrl + ", response statusCode : " + statusCode);
            // The test is strictly greater than LOLLIPOP, so API 21 devices log the error but send
            // nothing.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                trackReceivedHttpError(pageUrl, request, errorResponse, errorUrl, statusCode, "web_http_error", isRetry);
            }
        } catch (Exception e) {
            PLog.e("WebClientErrorTrackUtil", Log.getStackTraceString(e));
        }
    }

    /**
     * 上报SSL错误
     */
    public static void onSslError(SslError error, String replacedHost, String eventType, boolean isRetry) {
        if (PatchProxy.proxy(new Object[]{error, replacedHost, eventType, Byte.valueOf(isRetry ? (byte) 1 : (byte) 0)}, null, efixTag, true, 2672).isSupported) {
            return;
        }
        Map<String, String> payload = new HashMap<>();
        // A null error sends nothing; otherwise eventType doubles as the event name and
        // reportTrack receives error code 0.
        if (error != null) {
            SafeCollections.put(payload, "event_type", (Object) eventType);
            SafeCollections.put(payload, "replaced_host", (Object) replacedHost);
            SafeCollections.put(payload, "error_url", (Object) error.getUrl());
            SafeCollections.put(payload, "error_msg", (Object) error.toString());
            PLog.i("WebClientErrorTrackUtil", "payload: " + payload);
            reportTrack(eventType, payload, 0, isRetry);
        }
    }

    private static void trackReceivedHttpError(String pageUrl, WebResourceRequest request, WebResourceResponse event, String errorUrl, int statusCode, String tag, boolean isRetry) {
        if (PatchProxy.proxy(new Object[]{pageUrl, request, event, errorUrl, Integer.valueOf(statusCode), tag, Byte.valueOf(isRetry ? (byte) 1 : (byte) 0)}, null, efixTag, true, 2673).isSupported) {
            return;
        }
        PLog.i("WebClientErrorTrackUtil", "trackerReceivedHttpError");
        // Only codes from 400 up are reported: a 304 returns here, while a 404 becomes error_code
        // 404.
        if (statusCode < 400) {
            return;
        }
        HashMap<String, String> payload = new HashMap();
        SafeCollections.put((Map) payload, "status_code", (Object) String.valueOf(statusCode));
        // request must be non-null here; onReceivedHttpError checks that before calling.
        Map<String, String> requestHeaders = request.getRequestHeaders();
        if (requestHeaders != null) {
            SafeCollections.put((Map) payload, "meco_replaced_host", (Object) SafeCollections.get(requestHeaders, "Meco-Replaced-Host"));
            // Headers and response data are serialized to JSON strings with JSONFormatUtils so
            // they fit the string-valued payload.
            SafeCollections.put(payload, "request_header", (Object) JSONFormatUtils.toJson(requestHeaders));
        }
        SafeCollections.put(payload, "response_header", (Object) JSONFormatUtils.toJson(event.getResponseHeaders()));
        SafeCollections.put(payload, "response_data", (Object) JSONFormatUtils.toJson(event.getData()));
        SafeCollections.put(payload, "page_path", (Object) UrlUtils2.stripQueryString(pageUrl));
        // This is an exact string comparison, so a page URL that differs only by a fragment, such
        // as one ending in #top, counts as not the main document.
        boolean isMainDoc = TextUtils.equals(errorUrl, pageUrl);
        SafeCollections.put(payload, "error_url", (Object) errorUrl);
        SafeCollections.put(payload, "page_url", (Object) pageUrl);
        SafeCollections.put(payload, "is_main_doc", (Object) String.valueOf(isMainDoc));
        PLog.i("WebClientErrorTrackUtil", "trackerReceivedHttpError payload: " + payload + ", isMainDoc: " + isMainDoc);
        reportTrack(tag, payload, statusCode, isRetry);
    }

    /**
     * 上报high_frequency事件
     *
     * @param repTimes 上报次数
     */
    public static void trackHighFrequency(long repTimes) {
        if (PatchProxy.proxy(new Object[]{Long.valueOf(repTimes)}, null, efixTag, true, 2677).isSupported) {
            return;
        }
        // Unlike the other reports this skips reportTrack, so it carries no error_code, web-core
        // or is_retry fields.
        HashMap<String, String> stringTags = new HashMap<>();
        SafeCollections.put((Map) stringTags, "event", "high_frequency");
        HashMap<String, Long> longTags = new HashMap<>();
        // The count goes in a long-valued tag map, so repTimes 12 becomes report_cnt 12 rather
        // than the string "12".
        SafeCollections.put((Map) longTags, "report_cnt", (Object) Long.valueOf(repTimes));
        PmmReportUtil.reportFullEvent(91977L, stringTags, new HashMap(), longTags, new HashMap());
    }

    /**
     * 渲染进程异常退出
     */
    public static void onRenderProcessGone(Boolean crashed, boolean isRetry) {
        if (PatchProxy.proxy(new Object[]{crashed, Byte.valueOf(isRetry ? (byte) 1 : (byte) 0)}, null, efixTag, true, 2678).isSupported) {
            return;
        }
        Map<String, String> stringTags = new HashMap<>();
        int errorCode;
        // Three-state mapping: null gives -1, true gives 1 and false gives 0; the payload holds no
        // fields before reportTrack.
        if (crashed == null) {
            errorCode = -1;
        } else if (NullUnboxGuard.unboxBoolean(crashed)) {
            errorCode = 1;
        } else {
            errorCode = 0;
        }
        reportTrack("on_render_process_gone", stringTags, errorCode, isRetry);
    }

    /**
     * PMM上报
     */
    private static void reportTrack(String eventName, Map<String, String> payload, int errorCode, boolean isRetry) {
        if (PatchProxy.proxy(new Object[]{eventName, payload, Integer.valueOf(errorCode), Byte.valueOf(isRetry ? (byte) 1 : (byte) 0)}, null, efixTag, true, 2690).isSupported) {
            return;
        }
        // A null payload sends nothing; every caller in this class passes a fresh map.
        if (payload == null) {
            return;
        }
        // These puts overwrite any same-named keys from the caller, such as the error_code set in
        // onReceivedError.
        SafeCollections.put(payload, "event", eventName == null ? "" : eventName);
        SafeCollections.put(payload, "error_code", "" + errorCode);
        // Unlike the key in WebCoreReporter.reportInitFinished, this one defaults to false, so
        // core fields are added only when the switch is on and the SDK is ready.
        if (AbTestManager.getBoolean("ab_report_web_core_14602", false) && FastJsInitializer.isMecoReady()) {
            SafeCollections.put(payload, "web_core", MecoCoreUtil.isMecoCore() ? "Meco" : "Android");
            SafeCollections.put(payload, "web_core_version", MecoCoreUtil.getCoreVersion());
        }
        // is_retry is sent as the string true or false.
        SafeCollections.put(payload, "is_retry", String.valueOf(isRetry));
        PmmReportUtil.reportEvent(91977, payload, new HashMap());
    }
}
