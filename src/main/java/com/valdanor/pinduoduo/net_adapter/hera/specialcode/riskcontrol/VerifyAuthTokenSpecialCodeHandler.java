/*
 * Handles HTTP 200 responses whose body may carry business code 54001. When the feature switch is
 * on, it passes the body to VerifyAuthTokenProcessor so any new token is stored. An asynchronous
 * call whose body held a new token is then parked in VerifyRetryManager, unless its API is
 * blacklisted.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeContext;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeHandler;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import okhttp3.Request;
import okhttp3.Response;

public class VerifyAuthTokenSpecialCodeHandler implements SpecialCodeHandler {

    @Override
    public boolean handle(Response okHttpResponse, QuickCall quickCall, String resp, SpecialCodeContext extra) {
        if (SpecialCode54001ServiceHolder.getService().useVerifyAuthTokenFeature() && !TextUtils.isEmpty(resp)) {
            int statusCode = okHttpResponse.code();
            Request request = okHttpResponse.request();
            boolean is_sync = quickCall.isSyncRequest();
            RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromRequest(request);
            String url = request != null && request.url() != null ? request.url().toString() : "";
            if (statusCode == 200) {
                boolean containNewToken = VerifyAuthTokenProcessor.onApiSuccess(url, resp);
                // Synchronous calls are never held; their response only has its token recorded.
                if (!is_sync) {
                    // 识别风控触发
                    boolean inVerifyLogic = false;
                    if (containNewToken) {
                        inVerifyLogic = VerifyRetryManager.getInstance().holdForVerifyRetry(url, new Pair<>(quickCall, extra));
                    }
                    // Returning true marks the response as consumed, and heldForVerifyRetry on the
                    // request detail records that the call was parked.
                    if (inVerifyLogic) {
                        if (requestDetail != null) {
                            requestDetail.heldForVerifyRetry = true;
                        }
                        return true;
                    }
                }
            }
        }
        // Every other case leaves the response to normal handling, including a disabled feature,
        // an empty body or a non-200 status.
        return false;
    }
}
