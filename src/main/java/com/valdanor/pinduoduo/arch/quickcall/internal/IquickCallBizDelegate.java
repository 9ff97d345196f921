/*
 * Declares the hooks that the quickcall network layer hands to host-specific code. They turn an
 * OkHttp response into a Response, resolve host IPs, build calls and a client, report when a
 * request ends, read boolean AB switches, and add tokens or signatures to outgoing requests. An
 * implementation must supply the abstract methods. The default methods do nothing or hand back a
 * neutral value, such as false or the host unchanged, so an implementation only overrides what it
 * needs.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal;

import com.valdanor.pinduoduo.arch.quickcall.NeedReturnException;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface IquickCallBizDelegate {
    /**
     * May throw NeedReturnException as well as IOException; QuickCallBizLogic passes both on to
     * its caller unchanged.
     */
    Response processResponse(okhttp3.Response response, Type responseType,QuickCall call) throws NeedReturnException, IOException;

    List<String> lookupIpForHost(String host) throws UnknownHostException;

    Call getWebfastCall(Request request, Options options);

    Call getApiCall(Request request, Options options);

    OkHttpClient getWebfastClient();

    default void checkTagIllegalOrNot(Object tag) {
    }

    default String getShardValueFromshardKey(String shardKey) {
        return "";
    }

    void qcRequestEnd(String title, RequestDetail requestDetail);

    boolean getLiteAb(String key, boolean defaultValue);



    default void wrapAntiToken(Request.Builder requestBuilder, Request request,boolean deepCopy) {
    }

    default void wrapSignature(Request.Builder requestBuilder, Request request) {
    }


    default void tryAsynInitPnetOnlyOnce() {

    }

    default boolean debugToolisReady() {
        return false;
    }

    default String switchIpv6Host(String host) {
        return host;
    }

    default boolean enableUsePnetFeatureInDebugTool() {
        return false;
    }

}
