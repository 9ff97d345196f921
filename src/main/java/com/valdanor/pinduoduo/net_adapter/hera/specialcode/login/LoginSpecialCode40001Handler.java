/*
 * Reacts to login-required responses (business code 40001) with HTTP status 403, 429 or 424 by
 * consulting a router-resolved login service. handle checks that service's switch and the status,
 * then passes the request and the service's downgrade verdict to sendLoginApiMessage. That method
 * skips downgraded responses when the AB flag allows and ignores non-native requests. It only
 * reports a 403 or 429 when the user is already logged in, and otherwise posts launchLoginIfNeed
 * to the main thread. handle always returns false, so the response still goes through normal
 * processing.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.login;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeContext;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeHandler;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class LoginSpecialCode40001Handler implements SpecialCodeHandler {
    private static String TAG = "SpecialCode40001Handler";
    // http status code: 424
    private static int STATUS_CODE_424 = 424;
    // http status code: 403
    private static int STATUS_CODE_403 = 403;
    // http status code: 429
    private static int STATUS_CODE_429 = 429;
    // 需要登录时，业务返回的 error code
    private static int ERROR_CODE_LOGIN = 40001;

    @Override
    public boolean handle(Response okHttpResponse, QuickCall quickCall, String resp, SpecialCodeContext extra) {
        boolean loginApi = LoginSpecialCode40001ServiceHolder.getService().useLoginTokenService();
        if (loginApi) {
            int statusCode = okHttpResponse.code();
            Request request = okHttpResponse.request();
            // Falls back to an empty string when the request or its URL is missing, so
            // isDowngradeResponse never receives null.
            String url = request != null && request.url() != null ? request.url().toString() : "";
            if (statusCode == STATUS_CODE_424 || statusCode == STATUS_CODE_403 || statusCode == STATUS_CODE_429) {
                // Any failure in the downgrade check, logging or posting is caught here and does
                // not propagate to the caller of handle.
                try {
                    // The error code is passed as the literal 40001, so the error-code check
                    // inside sendLoginApiMessage always passes; the boolean result is discarded.
                    sendLoginApiMessage(statusCode, request, 40001,
                            LoginSpecialCode40001ServiceHolder.getService().isDowngradeResponse(url, statusCode));
                } catch (Throwable throwable) {
                    Logger2.error(TAG, "");
                }
            }
        }
        return false;
    }

    private boolean sendLoginApiMessage(final int statusCode, final Request request, final int errorCode, final boolean downgradeResponse) {
        final boolean ret = false;
        if (errorCode == ERROR_CODE_LOGIN) {
            Logger2.info(TAG,
                    "sendLoginApiMessage url:%s,statusCode:%d, errorCode:%d, downgradeResponse:%s",
                    request.url().toString(), statusCode, errorCode, downgradeResponse
            );
            //命中降级, 这里不再处理
            if (downgradeResponse && AbTestManager.getBoolean("ab_ignore_downgrade_response_40001_67100", true)) {
                Logger2.info(TAG, "hit downgradResponse logic,return");
                return false;
            } else {
                //仅对 native 请求做处理
                boolean nativeRequest = LoginSpecialCode40001ServiceHolder.getService().isNativeRequest(request);
                if (nativeRequest) {
                    //已登录时 403/429 仅做上报
                    if (((statusCode == STATUS_CODE_403) || (statusCode == STATUS_CODE_429))
                            && LoginSpecialCode40001ServiceHolder.getService().currentIsLogin()) {
                        HashMap<String, String> tags = new HashMap<>();
                        SafeCollections.put(tags, "statusCode", String.valueOf(statusCode));
                        HashMap<String, String> extra = new HashMap<>();
                        SafeCollections.put(extra, "errorCode", "40001");
                        SafeCollections.put(extra, "url", request.url().toString());
                        CustomReportParams reportParams = new CustomReportParams.Builder()
                                .setId(91295L)
                                .setTags(tags)
                                .setExtras(extra)
                                .build();
                        EventTracker.getReporter().report(reportParams);
                        return false;
                    } else if ((statusCode == STATUS_CODE_403) || (statusCode == STATUS_CODE_429) || (statusCode == STATUS_CODE_424)) {
                        Logger2.info(TAG, "sendLoginApiMessageNew,statusCode:%d", statusCode);
                        // launchLoginIfNeed runs later on the main handler, so this method returns
                        // at once. The captured statusCode, errorCode and request are final so the
                        // Runnable can use them.
                        HandlerBuilder.getMainHandler(ThreadBiz.Network).post("CquickCallBizLogicDelegate#sendLoginApiMessageNew", new Runnable() {
                            @Override
                            public void run() {
                                LoginSpecialCode40001ServiceHolder.getService().launchLoginIfNeed(statusCode, errorCode, request);
                            }
                        });
                        return true;
                    }
                } else {
                    Logger2.info(TAG, "sendLoginApiMessage but is not native request ,ignore!");
                }
            }
        }
        return ret;
    }
}
