/*
 * Creates upload calls over one of two lazily built OkHttpClient instances held in static fields:
 * one carrying the headers passed to the first newCallWithHeaders call, and one without headers.
 * Each client is built once under double-checked locking, starting from the client that
 * clientFactory supplies, and every later call on the same path reuses it. Each method then wraps
 * the client, the request and the tracing tags in an UploadCall, which does the actual work when
 * executed.
 */
package com.valdanor.pinduoduo.upload.body;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.h;
import okhttp3.q;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.upload.client.ClientProvider;
import com.valdanor.pinduoduo.upload.net.UploadCaller;
import com.valdanor.pinduoduo.upload.net.http.UploadRequest;
import com.valdanor.pinduoduo.upload.net.http.UploadResponse;

public class CallFactory implements UploadCaller.Factory<UploadRequest, UploadResponse> {
    /**
     * Volatile so a thread that skips the lock still sees a fully built client. Once a client is
     * set, the headers and dns passed by later calls never reach it.
     */
    private static volatile OkHttpClient sharedClient = null;
    private static volatile OkHttpClient noHeaderClient = null;

    private final Object sharedLock = new Object();
    private final Object noHeaderLock = new Object();

    private ClientProvider<OkHttpClient> clientFactory;

    public CallFactory(ClientProvider<OkHttpClient> createHelper) {
        this.clientFactory = createHelper;
    }

    @Override
    public UploadCaller<UploadResponse> newCallWithHeaders(UploadRequest request, Map<String, List<String>> headers, q dns, Map<String, String> tracingTags) {

        if (sharedClient == null) {
            synchronized (sharedLock) {
                if (sharedClient == null) {
                    h.a_2 builder = new h.a_2();
                    // Every value in each header's list is added under the same key, so a key
                    // mapped to two values yields two entries.
                    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                        String key = entry.getKey();
                        List<String> value = entry.getValue();
                        Iterator iterator = SafeCollections.iterator(value);
                        while (iterator.hasNext()) {
                            builder.a(key, (String) iterator.next());
                        }
                    }

                    // A null dns is replaced by q.c_3 before the client is built.
                    if (dns == null) {
                        dns = q.c_3;
                    }
                    sharedClient = clientFactory.get().U().a(builder.a()).a(dns).a();
                }
            }
        }
        return new UploadCall(sharedClient, request, tracingTags);

    }

    @Override
    public UploadCaller<UploadResponse> newCall(UploadRequest request, q dns, Map<String, String> tracingTags) {

        if (noHeaderClient == null) {
            synchronized (noHeaderLock) {
                if (noHeaderClient == null) {
                    if (dns == null) {
                        dns = q.c_3;
                    }

                    noHeaderClient = clientFactory.get().U().a(dns).a();
                }
            }
        }
        return new UploadCall(noHeaderClient, request, tracingTags);
    }
}
