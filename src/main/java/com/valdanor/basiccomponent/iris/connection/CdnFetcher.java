/*
 * Runs one CDN request through one of four OkHttp clients, chosen by whether the URL's host needs
 * certificate pinning and whether the options ask for speed limiting. Each call gets its own event
 * listener, and the metrics it gathers are stored back on the options even when the request fails.
 * The last call is kept so that cancel() can abort it.
 */
package com.valdanor.basiccomponent.iris.connection;

import am_okdownload.core.d_2;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnEventListener;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CdnFetcher implements com.valdanor.basiccomponent.cdn.fetch.CdnFetcher {
    private final OkHttpClient plainClient;
    private final OkHttpClient pinnedClient;
    private final OkHttpClient speedLimitClient;
    private final OkHttpClient pinnedSpeedLimitClient;
    /**
     * Holds only the most recent call; a new fetch on the same instance replaces it.
     */
    private Call call;

    public CdnFetcher(OkHttpClient plainClient, OkHttpClient pinnedClient, OkHttpClient speedLImitClient,
                      OkHttpClient pinnedSpeedLimitClient) {
        this.plainClient = plainClient;
        this.pinnedClient = pinnedClient;
        this.speedLimitClient = speedLImitClient;
        this.pinnedSpeedLimitClient = pinnedSpeedLimitClient;
    }

    @Override
    public Response fetchResponse(String url, CdnRequestOptions requestHeaders) throws Exception {
        boolean needCertificatePin = ConnectionFactory.shouldPinCertificate(url);
        Request.Builder okHttpRequestBuilder = new Request.Builder().url(url);
        boolean supportSpeedLimit = false;
        // Common headers are added only when the custom header map is non-null, because they sit
        // inside this check.
        if (requestHeaders != null && requestHeaders.getCustomHeaders() != null) {
            String method = SafeCollections.get(requestHeaders.getCustomHeaders(),"method");
            if(!TextUtils.isEmpty(method)){
                // With a null body, OkHttp accepts only methods that do not require one, such as
                // GET or HEAD.
                okHttpRequestBuilder.method(method,(RequestBody) null);
            }
            // Only the exact string "true" enables speed limiting; ConnectionFactory sets this
            // header to "true" or "false".
            supportSpeedLimit = TextUtils.equals("true", SafeCollections.get(requestHeaders.getCustomHeaders(),
                    "IRIS_SUPPORT_SPEEDLIMIT"));
            for (Map.Entry<String, String> entry : requestHeaders.getCommonHeaders().entrySet()) {
                okHttpRequestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        d_2.c("Iris.CdnConnector", "iris cdn newUrl:" + url +
                " needCertifcatePin:" + needCertificatePin + " supportSpeedLimit:"
                + supportSpeedLimit);
        CdnEventListener eventListener = new CdnEventListener();
        // For example, a pinned host with IRIS_SUPPORT_SPEEDLIMIT set to "true" uses
        // pinnedSpeedLimitClient. Pinning also turns caching off on the options.
        if (needCertificatePin) {
            if(requestHeaders != null){
                requestHeaders.cacheEnabled = false;
            }
            if(!supportSpeedLimit){
                // newBuilder shares the base client's connection pool and dispatcher and adds only
                // this request's event listener.
                call = pinnedClient.newBuilder().eventListener(eventListener).build().newCall(okHttpRequestBuilder.build());
            }else{
                call = pinnedSpeedLimitClient.newBuilder().eventListener(eventListener).build().newCall(okHttpRequestBuilder.build());
            }
        } else {
            if(!supportSpeedLimit){
                call = plainClient.newBuilder().eventListener(eventListener).build().newCall(okHttpRequestBuilder.build());
            }else{
                call = speedLimitClient.newBuilder().eventListener(eventListener).build().newCall(okHttpRequestBuilder.build());
            }
        }
        try {
            return call.execute();
        } finally {
            // Runs whether execute returns or throws, so CdnConnection can read remote IPs after
            // failures too; the metrics become the current monitor and are also appended to the
            // list.
            if (requestHeaders != null) {
                CdnRequestMetrics monitor = eventListener.getMetrics();
                requestHeaders.setMonitor(monitor);
                requestHeaders.addMonitor(monitor);
            }
        }
    }

    @Override
    public byte[] fetchByteArrayData(String url, CdnRequestOptions requestHeaders)
            throws Exception {
        return new byte[0];
    }

    @Override
    public void cleanup() {

    }

    /**
     * Cancels only the latest call and does nothing before the first fetch.
     */
    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
