/*
 * Null-tolerant accessors for model objects stored as tags on OkHttp requests: RequestDetail and
 * its retry model, OkhttpContext with its channel and item models, and an Options extension. Each
 * returns null, or false, when the call, request, tag or nested model is absent, so interceptors
 * such as RetryInterceptor need no checks of their own. The three OkhttpContext accessors also
 * catch any Throwable, log it and return null.
 */
package com.valdanor.pinduoduo.arch.quickcall.hera;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpChannelModel;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpContext;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import okhttp3.Call;
import okhttp3.Request;

public class RequestDetailUtils {
    private static final String LOG_TAG = "RequestDetailUtils";
    public static final LazyAbFlag optApiMonitorAb = new LazyAbFlag("ab_enable_opt_api_monitor_70700", true, true);

    public static RequestDetail getRequestDetailModelFromCall(Call call) {
        // Request.tag(Class) returns null when no tag of that type was attached, so a request
        // without RequestDetail gives null.
        if (call != null && call.request() != null) {
            return call.request().tag(RequestDetail.class);
        }
        return null;
    }

    public static RequestDetail getRequestDetailModelFromRequest(Request request) {
        if (request != null) {
            return request.tag(RequestDetail.class);
        }
        return null;
    }

    /**
     * RetryInterceptor uses the model returned here to record the error message of a failed
     * attempt.
     */
    public static RequestDetail.RetryDetailModel getRetryDetailModel(Call call) {
        if (call != null && call.request() != null) {
            RequestDetail requestDetail = call.request().tag(RequestDetail.class);
            if (requestDetail != null) {
                return requestDetail.getRetryDetailModel();
            }
        }
        return null;
    }


    public static OkhttpContext getOkhttpContext(Call call) {
        // Any Throwable from the tag lookup is logged and turned into null, so callers never see
        // it thrown.
        try {
            if (call != null && call.request() != null) {
                return call.request().tag(OkhttpContext.class);
            }
        } catch (Throwable e) {
            Logger2.error(LOG_TAG, "getOkhttpContext:e:" + e.getMessage());
        }
        return null;
    }

    public static OkhttpChannelModel getOkhttpChannelModel(Call call) {
        try {
            if (call != null && call.request() != null) {
                OkhttpContext okhttpContext = call.request().tag(OkhttpContext.class);
                if (okhttpContext != null) {
                    return okhttpContext.channelModel;
                }
            }
        } catch (Throwable e) {
            Logger2.error(LOG_TAG, "getOkhttpChannelModel:e:" + e.getMessage());
        }
        return null;
    }

    public static OkhttpChannelModel.OkhttpItemModel getOkhttpItemModel(Call call) {
        try {
            if (call != null && call.request() != null) {
                OkhttpContext okhttpContext = call.request().tag(OkhttpContext.class);
                // Both the context and its channelModel are checked before getItemModel is called.
                if (okhttpContext != null && okhttpContext.channelModel != null) {
                    return okhttpContext.channelModel.getItemModel();
                }
            }
        } catch (Throwable e) {
            Logger2.error(LOG_TAG, "getOkhttpItemModel:e:" + e.getMessage());
        }
        return null;
    }

    public static boolean enableSkipAffiliatedMonitor(Call call) {
        if (call != null && call.request() != null) {
            Options options = call.request().tag(Options.class);
            if (options != null) {
                // True only when the extension equals "false" exactly. Missing Options, a missing
                // extension, or another value such as "FALSE" all give false.
                return TextUtils.equals(options.getExtension("extension_need_affiliated_monitor"), "false");
            }
        }
        return false;
    }

}
