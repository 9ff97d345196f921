/*
 * Contract for inspecting a finished response, its call and body; implementations return true when
 * they take the response over.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode;

import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import okhttp3.Response;

public interface SpecialCodeHandler {
    boolean handle(Response okHttpResponse, QuickCall quickCall, String resp, SpecialCodeContext extra);
}
