/*
 * Downloads a config file either through a CdnClient set up for the "config" business type or
 * through a bare HttpURLConnection GET. Both paths return the body, four x-cos-meta-config headers
 * and the serving host as a ConfigHttpResult. A process-wide instance is created lazily by get,
 * and apart from the shared CDN client the fetches keep no state. The paths differ on edge cases:
 * fetch yields null for a missing header where fetchByUrl yields an empty string, and fetchByUrl
 * returns null for any status other than 200.
 */
package com.valdanor.pinduoduo.arch.config.http;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.logic.CdnResponseFetcher;
import com.valdanor.pinduoduo.arch.config.logic.CdnResponseFetcherFactory;
import com.valdanor.pinduoduo.arch.config.util.MUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class FetchConfigClient {
    private static final String TAG = "PinRc.FetchConfigClient";
    private final CdnClient client;
    /**
     * Declared volatile so that the double-checked locking in get never hands another thread a
     * partly constructed instance.
     */
    private static volatile FetchConfigClient instance = null;
    private static final Object lock = new Object();

    public static FetchConfigClient get() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FetchConfigClient();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so code that calls it directly gets its own CdnClient instead of
     * the shared instance.
     */
    public FetchConfigClient() {
        this.client = new CdnClient.Builder()
                .setRequestBuilder(new CdnResponseFetcherFactory())
                .setBusinessType("config")
                .setContext(PddActivityThread.getApplication())
                .build();
    }

    public ConfigHttpResult fetch(String url) throws Exception {
        // No status code is checked here; whatever response the fetch task returns is read, and
        // errors from the task or the body read reach the caller as exceptions.
        Response response = client.createFetchTask(url, null).fetchResponse();
        byte[] body = response.body().bytes();
        String s = response.header("x-cos-meta-config-s");
        String m = response.header("x-cos-meta-config-m");
        String cvv = response.header("x-cos-meta-config-cvv");
        String ms = response.header("x-cos-meta-config-ms");
        // The host is taken from CdnResponseFetcher.getRealUsedUrl() rather than from url, and
        // extractHost turns an empty or unparsable value into null.
        String host = extractHost(CdnResponseFetcher.getRealUsedUrl());
        return new ConfigHttpResult(body, s, m, cvv, ms, host);
    }

    public ConfigHttpResult fetchByUrl(String requestUrl) throws Exception {
        ConfigHttpResult response = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // getResponseCode sends the request; no timeouts are set here, so the connection's
            // defaults apply.
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case 200:
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    String s = getHeader(headers, "x-cos-meta-config-s");
                    String m = getHeader(headers, "x-cos-meta-config-m");
                    String cvv = getHeader(headers, "x-cos-meta-config-cvv");
                    String ms = getHeader(headers, "x-cos-meta-config-ms");
                    InputStream inputStream = connection.getInputStream();
                    byte[] body = MUtils.readBytesBuffered(inputStream);
                    String host = url.getHost();
                    response = new ConfigHttpResult(body, s, m, cvv, ms, host);
                    Logger2.info(TAG, "response date size is %s", body != null ? body.length : "null");
                    break;
                // Any non-200 status, other 2xx codes included, is only logged and leaves response
                // null, which the caller then receives.
                default:
                    Logger2.info(TAG, "request failed with error code: %s", responseCode);
                    break;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Returns the first value of a header, or an empty string when the map, key or header is
     * missing or the header has no values.
     */
    private String getHeader(Map<String, List<String>> headers, String key) {
        if (headers != null && key != null) {
            List<String> values = SafeCollections.get(headers, key);
            if (values != null && !values.isEmpty()) {
                return SafeCollections.get(values, 0);
            }
        }
        return "";
    }

    /**
     * Returns null for an empty URL or one that URL cannot parse; the parse error is logged rather
     * than thrown.
     */
    private static String extractHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String host = null;
        try {
            URL uri = new URL(url);
            host = uri.getHost();
        } catch (Exception e) {
            Logger2.error(TAG, "get host error", e);
        }

        return host;
    }
}
