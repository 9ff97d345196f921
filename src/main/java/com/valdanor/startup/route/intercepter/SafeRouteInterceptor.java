/*
 * Blocks a "web_activity" route when its "url" extra fails WebPageLoadVerify. In that case it
 * shows a failure toast on the top activity and consumes the request by returning true. Every
 * other request, and any request that throws while being checked, returns false and goes on
 * through the router.
 */
package com.valdanor.startup.route.intercepter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.utils.WebPageLoadVerify;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.PageStackManager;
import com.valdanor.router.RouteInterceptor;
import com.valdanor.router.RouteRequest;

public class SafeRouteInterceptor implements RouteInterceptor {
    private static final String TAG = "SafeRouteInterceptor";

    @Override
    public boolean intercept(Object inject, RouteRequest request) {
        // Without extras there is no "raw_uri" to check, so the request passes.
        if (request == null || request.getExtras() == null) {
            return false;
        }
        try {
            String intentType = request.getExtras().getString("raw_uri");
            if (TextUtils.equals(intentType, "web_activity")) {
                String weburl = null;
                Bundle bundle = request.getExtras();
                if (bundle != null) {
                    weburl = bundle.getString("url");
                }
                // A null url, when the extra is missing, is passed to verifyUrl as is.
                if (!WebPageLoadVerify.getInstance().verifyUrl(weburl)) {
                    String tips = "页面打开失败";
                    ToastUtil.showTextInContext(
                            (Context) PageStackManager.getInstance().getTopActivity(), tips
                    );
                    PLog.w(TAG, "intercept: %s", weburl);
                    return true;
                }
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the route continues unblocked.
            PLog.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }
}
