/*
 * Contract for turning an OkHttp Request plus Options into a Call.
 */
package com.valdanor.pinduoduo.arch.http.api;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 通过Request创建Call的工厂
 *
 */
public interface CallFactory {

    Call newCall(Request request, Options options);
}
