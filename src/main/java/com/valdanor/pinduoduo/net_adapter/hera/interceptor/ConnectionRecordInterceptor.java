/*
 * Reports each outgoing request's host, port and method, together with the call's network config,
 * to NetworkExpManager. The request is then passed down the chain unchanged.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.NetworkExpManager;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

public class ConnectionRecordInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request != null) {
            HttpUrl url = chain.request().url();
            String method = request.method();
            if (url != null) {
                String host = url.host();
                // String.valueOf of an int is never empty. Of the checks below, only host and
                // method can fail.
                String port = String.valueOf(url.port());
                RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromCall(chain.call());
                // Recording is skipped when the call has no RequestDetail or net config, but the
                // request proceeds in every case.
                if (requestDetail != null && requestDetail.netConfig != null
                        && !TextUtils.isEmpty(host)
                        && !TextUtils.isEmpty(port)
                        && !TextUtils.isEmpty(method)) {
                    NetworkExpManager.getInstance().recordConnection(requestDetail.netConfig, host, method, port);
                }
            }
        }
        return chain.proceed(chain.request());
    }
}
