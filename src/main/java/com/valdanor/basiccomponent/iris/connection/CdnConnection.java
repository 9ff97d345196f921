/*
 * Wraps a CDN fetch task as a download connection. Callers set the request headers and the method,
 * call a() to run the request, read status, body and headers from the held Response, and then call
 * b() to release it. Headers and the method go into one CdnRequestOptions object, which is passed
 * to the task and later also holds the request metrics; remote IPs are copied from those metrics
 * into connectInfo. The response getters throw or return null until a() has succeeded, and again
 * after b().
 */
package com.valdanor.basiccomponent.iris.connection;

import am_okdownload.e;

import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.DataFetchTask;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class CdnConnection implements am_okdownload.core.c.a_2, am_okdownload.core.c.a_2.a_3 {
    private final CdnClient cdnClient;
    private final String url;
    private final am_okdownload.core.c.c connectInfo;
    private final CdnRequestOptions requestHeaders;
    private DataFetchTask cdnRequest;
    private Response response;

    /**
     * Read only by g(); while this flag is on, g() returns null for every response.
     */
    private static final LazyAbFlag redirectAbFlag = new LazyAbFlag(
        "ab_not_use_redirect_url_when_after_cdn_72400",false,true);


    /**
     * connectInfo may be null; when present, its field a is set to the URL here, before any
     * request runs.
     */
    public CdnConnection(CdnClient cdnClient, String url, am_okdownload.core.c.c connectInfo) {
        requestHeaders = new CdnRequestOptions();

        this.cdnClient = cdnClient;
        this.url = url;
        this.connectInfo = connectInfo;
        // The guard lets a caller pass no info object without breaking construction.
        if (connectInfo != null) {
            connectInfo.a = url;
        }
    }

    @Override
    public void a(String name, String value) {
        requestHeaders.putCommonHeader(name, value);
    }

    /**
     * The method travels as a custom header named "method", which CdnFetcher reads back to set the
     * HTTP method; the result is always true.
     */
    @Override
    public boolean a(String method) throws ProtocolException {
        requestHeaders.putCustomHeader("method",method);
        return true;
    }

    public void addHeader(String name, String value) {
        requestHeaders.putCustomHeader(name, value);
    }

    /**
     * Returns this, because the same object also serves as the executed connection. Metrics are
     * collected on success and on failure, so remote IPs are recorded even when the fetch throws;
     * any exception is rethrown wrapped in IOException.
     */
    @Override
    public am_okdownload.core.c.a_2.a_3 a() throws IOException {
        try {
            cdnRequest = cdnClient.createFetchTask(url, requestHeaders);
            response = cdnRequest.fetchResponse();
            collectInfoAfterExecute();
        } catch (Exception ex) {
            collectInfoAfterExecute();
            throw new IOException(ex);
        }
        return this;
    }

    /**
     * Gathers the non-null remote IP of every recorded metrics entry. connectInfo.b is replaced
     * only when at least one entry exists, and it may become an empty list if no entry had an IP.
     * Errors are logged and swallowed, so they never change the outcome of a().
     */
    private void collectInfoAfterExecute() {
        try {
            if (connectInfo != null) {
                List<CdnRequestMetrics> monitors = requestHeaders.getMonitors();
                if (monitors != null && monitors.size() > 0) {
                    List<String> remoteIps = new ArrayList<>();
                    for (CdnRequestMetrics metrics : monitors) {
                        String remoteIp = metrics.getRemoteIp();
                        if (remoteIp != null) {
                            remoteIps.add(remoteIp);
                        }
                    }
                    connectInfo.b = remoteIps;
                }
            }
        } catch (Throwable e) {
            Logger.error("IrisCdnConnection", "collectInfoAfterExecute:" + SafeCollections.getMessage(e));
        }
    }

    /**
     * Both fields are cleared even if already null, so a second call is harmless, and any later
     * d() or e() call throws.
     */
    @Override
    public void b() {
        if (response != null) {
            response.close();
        }
        response = null;
        if (cdnRequest != null) {
            cdnRequest.cleanup();
            cdnRequest.cancel2();
        }
        cdnRequest = null;
    }

    /**
     * Builds a multimap from the common request headers set through a(name, value), not from the
     * response.
     */
    @Override
    public Map<String, List<String>> c() {
        Map<String, List<String>> ret = new HashMap<>();
        for (Map.Entry<String, String> entry : requestHeaders.getCommonHeaders().entrySet()) {
            List<String> values = (List)SafeCollections.get(ret, entry.getKey());
            if (values == null) {
                values = new ArrayList<>();
                values.add(entry.getValue());
                SafeCollections.put(ret, entry.getKey(), values);
            } else {
                values.add(entry.getValue());
            }
        }
        return ret;
    }

    @Override
    public int d() throws IOException {
        if (response == null) {
            throw new IOException("Please invoke execute first!");
        }
        return response.code();
    }

    @Override
    public InputStream e() throws IOException {
        if (response == null) {
            throw new IOException("Please invoke execute first!");
        }

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("no body found on response!");
        }
        return body.byteStream();
    }

    /**
     * Returns null before a() succeeds or after b(), instead of throwing like d() and e().
     */
    @Override
    public Map<String, List<String>> f() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public String b(String name) {
        return response == null ? null : response.header(name);
    }

    @Override
    public String g() {
        try {
            // Returns the final request URL only when the flag is off, a prior response exists,
            // the response is successful and e.a accepts the prior code. Any other case, or any error,
            // gives null.
            if(!redirectAbFlag.getFlag()) {
                if(response == null){
                    return null;
                }
                Response priorResponse = response.priorResponse();
                if(priorResponse != null) {
                    if(response.isSuccessful() && e.a(priorResponse.code())) {
                        return response.request().url().toString();
                    }
                }
            }
        }catch (Throwable e){
            Logger.error("IrisCdnConnection","getRedirectLocation:e:"+ SafeCollections.getMessage(e));
        }
        return null;
    }
}
