/*
 * Adapts the SDK's QuickCall client to the CdnFetcher interface. fetchResponse performs the
 * request and hands back the raw OkHttp response, remembering the URL it used; the stream,
 * byte-array, cleanup and cancel operations do no work.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.io.InputStream;

public class CdnResponseFetcher implements CdnFetcher {

    /**
     * Static, so it holds the URL of the latest fetchResponse call across all instances; it is set
     * before the request, so it is recorded even when execute throws.
     */
    private static String realUsedUrl;

    public static String getRealUsedUrl() {
        return realUsedUrl;
    }

    @Override
    public okhttp3.Response fetchResponse(String url, CdnRequestOptions options) throws Exception {
        realUsedUrl = url;

        Response<okhttp3.Response> response;
        // Common headers are attached only when the options carry a non-empty map.
        if (options != null && options.getCommonHeaders() != null && options.getCommonHeaders().size() > 0) {
            response = QuickCall.ofSDK(url)
                    .headers(options.getCommonHeaders())
                    .build().execute(okhttp3.Response.class);
        } else {
            response = QuickCall.ofSDK(url)
                    .build().execute(okhttp3.Response.class);
        }
        if (response == null) {
            return null;
        }
        return response.rawResponse();
    }

    public InputStream fetchInputStreamData(String url, CdnRequestOptions options) throws Exception {
        return null;
    }

    @Override
    public byte[] fetchByteArrayData(String url, CdnRequestOptions options) throws Exception {
        return new byte[0];
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }
}
