/*
 * Wraps a Request in an OkHttp Call whose work runs through an interceptor chain instead of going
 * straight to the network. execute and enqueue each mark the call as used, register with the
 * client's dispatcher, and build a chain of the given interceptors, then NormalizeInterceptor,
 * then a CallFactoryInterceptor that asks the client for the real Call. Cancellation state lives
 * in that one CallFactoryInterceptor, which the VirtualCall and its AsyncCall share.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.core.log.XLogger;
import com.valdanor.pinduoduo.arch.http.api.Options;
import com.valdanor.pinduoduo.arch.quickcall.internal.NamedRunnable;
import com.valdanor.pinduoduo.arch.quickcall.internal.chain.RealInterceptorChain;
import com.valdanor.pinduoduo.arch.quickcall.internal.interceptor.CallFactoryInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.internal.interceptor.NormalizeInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 机制大多参考okhttp
 *
 */
final class VirtualCall implements Call {
    private static final String TAG = "QuickCall.VirtualCall";

    private final QuickClient client;
    private final Request originalRequest;
    private final Options options;
    private final CallFactoryInterceptor callFactoryInterceptor;
    private final List<Interceptor> interceptors;

    /**
     * Guarded by this; set once by execute or enqueue, so a second attempt on the same instance
     * throws.
     */
    private boolean executed;

    public VirtualCall(QuickClient client, Request originalRequest, Options options, List<Interceptor> interceptors) {
        this.client = client;
        this.originalRequest = originalRequest;
        this.options = options;
        this.callFactoryInterceptor = new CallFactoryInterceptor(client, options);
        this.interceptors = Collections.unmodifiableList(interceptors);
    }

    @Override
    public Request request() {
        return originalRequest;
    }

    @Override
    public Response execute() throws IOException {
        synchronized (this) {
            if (executed) throw new IllegalStateException("Already Executed");
            executed = true;
        }

        try {

            // Registering before the chain and finishing in finally keeps the dispatcher's
            // bookkeeping balanced even when the chain throws.
            client.dispatcher().executed(this);
            Response result = getResponseWithInterceptorChain();
            if (result == null) throw new IOException("Canceled");
            return result;
        } finally {
            client.dispatcher().finished(this);
        }
    }

    @Override
    public void enqueue(Callback responseCallback) {
        synchronized (this) {
            if (executed) throw new IllegalStateException("Already Executed");
            executed = true;
        }
        client.dispatcher().enqueue(new AsyncCall(responseCallback));
    }

    @Override
    public void cancel() {
        // Cancel only flips the interceptor's state: a run that has not reached the real call
        // fails there with IOException "Canceled", and an in-flight real Call is canceled.
        callFactoryInterceptor.cancel();
    }

    @Override
    public synchronized boolean isExecuted() {
        return executed;
    }

    @Override
    public boolean isCanceled() {
        return callFactoryInterceptor.isCanceled();
    }

    @Override
    public VirtualCall clone() {
        // The clone gets a fresh CallFactoryInterceptor and an unset executed flag, so it can run
        // even after this call was executed or canceled.
        return new VirtualCall(client, originalRequest, options, interceptors);
    }



    String toLoggableString() {
        String string = isCanceled() ? "canceled " : "";
        return string + "call to " + redactedUrl();
    }

    String redactedUrl() {
        return request().a().m();
    }

    Response getResponseWithInterceptorChain() throws IOException {

        // A fresh copy is needed because interceptors is read-only; callFactoryInterceptor is
        // appended last so it ends the chain with the real request, and NormalizeInterceptor sits
        // just above it.
        List<Interceptor> interceptorList = new ArrayList<>(interceptors);

        interceptorList.add(new NormalizeInterceptor());
        interceptorList.add(callFactoryInterceptor);

        Interceptor.Chain chain = new RealInterceptorChain(interceptorList, 0, originalRequest);
        return chain.proceed(originalRequest);
    }

    final class AsyncCall extends NamedRunnable {

        private final Callback responseCallback;

        AsyncCall(Callback responseCallback) {
            super("OkHttp %s", redactedUrl());
            this.responseCallback = responseCallback;
        }

        String host() {
            return originalRequest.a().f();
        }

        VirtualCall get() {
            return VirtualCall.this;
        }

        @Override
        protected void execute() {
            boolean signalledCallback = false;
            try {
                Response response = getResponseWithInterceptorChain();
                // A cancel that lands after the real response arrived still turns the result into
                // onFailure with "Canceled".
                if (callFactoryInterceptor.isCanceled()) {
                    signalledCallback = true;
                    responseCallback.onFailure(VirtualCall.this, new IOException("Canceled"));
                } else {
                    signalledCallback = true;
                    responseCallback.onResponse(VirtualCall.this, response);
                }
            } catch (IOException e) {
                // signalledCallback is set before the callback runs, so an IOException thrown
                // inside onResponse or onFailure is only logged rather than reported a second
                // time.
                if (signalledCallback) {
                    // Do not signal the callback twice!
                    XLogger.d(TAG, "Callback failure for %s", toLoggableString());
                } else {
                    responseCallback.onFailure(VirtualCall.this, e);
                }
            } finally {
                // Reports this AsyncCall, the object enqueue handed to the dispatcher, as
                // finished.
                client.dispatcher().finished(this);
            }
        }
    }

}
