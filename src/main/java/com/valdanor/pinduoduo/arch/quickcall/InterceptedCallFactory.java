/*
 * Extends the request-to-call factory contract with an overload that also receives a list of
 * OkHttp interceptors for the created call.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.pinduoduo.arch.http.api.CallFactory;
import com.valdanor.pinduoduo.arch.http.api.Options;

import java.util.List;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;

public interface InterceptedCallFactory extends CallFactory {

    Call newCall(Request request, Options options, List<Interceptor> interceptors);
}
