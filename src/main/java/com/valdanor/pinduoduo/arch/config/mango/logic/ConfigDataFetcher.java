/*
 * Adapts the QuickCall HTTP client to the DataFetcher interface: fetchResponse runs the request
 * synchronously and returns the underlying OkHttp response.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import com.valdanor.basiccomponent.cdn.fetcher.DataFetcher;
import com.valdanor.basiccomponent.cdn.fetcher.RequestInfo;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.io.IOException;
import java.io.InputStream;

public class ConfigDataFetcher implements DataFetcher {
    @Override
    public okhttp3.Response fetchResponse(String url, RequestInfo requestInfo) throws IOException {

        Response response;
        // Headers are attached only when requestInfo supplies a non-empty map; otherwise a plain
        // request is sent to the URL.
        if (requestInfo != null && requestInfo.getHeaders() != null && requestInfo.getHeaders().size() > 0) {
            response = QuickCall.ofSDK(url).headers(requestInfo.getHeaders()).build().execute(okhttp3.Response.class);
        } else {
            response = QuickCall.ofSDK(url).build().execute(okhttp3.Response.class);
        }
        // A null QuickCall response is passed on as null rather than raised as an error.
        if (response != null) {
            return response.rawResponse();
        }
        return null;
    }

    public byte[] fetchByteArrayData(String url, RequestInfo info) {
        return new byte[0];
    }

    public InputStream fetchInputStreamData(String url, RequestInfo info) {
        return null;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void cleanup() {

    }
}
