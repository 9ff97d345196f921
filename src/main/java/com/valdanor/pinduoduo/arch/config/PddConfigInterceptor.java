/*
 * An OkHttp interceptor that adds a PDD-CONFIG header to each outgoing request and reads the same
 * header back from the response. The header value is built from the remote-config provider's
 * config app number and the formatted app version, then cached in this instance. A non-empty
 * header in the response is passed to RemoteConfig.updatePddConfig. Any failure in that update is
 * reported and logged, and the response is still returned.
 */
package com.valdanor.pinduoduo.arch.config;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.util.MUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class PddConfigInterceptor implements Interceptor {

    private static final String TAG = "PinRC.PddConfigInterceptor";
    private String cachedHeader;
    private static final String HEADER_KEY = "PDD-CONFIG";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request builder;

        // An empty value comes back while the provider is a DummyRcProvider, and in that case the
        // request goes out unchanged.
        String curVal = buildHeaderValue();
        if (TextUtils.isEmpty(HEADER_KEY) || TextUtils.isEmpty(curVal)) {
            builder = originalRequest;
        } else {
            builder = originalRequest.newBuilder().header(HEADER_KEY, curVal).build();
        }

        // The call to proceed sits outside the try block, so network IOExceptions still reach the
        // caller.
        Response response = chain.proceed(builder);
        try {
            if (!TextUtils.isEmpty(HEADER_KEY)) {
                String newVal = response.header(HEADER_KEY);
                if (!TextUtils.isEmpty(newVal)) {
                    RemoteConfig.instance().updatePddConfig(newVal, false);
                }
            }
        } catch (Throwable t) {
            MReporter.report(ErrorCode.GateWayRequestException.code, "process gateway Error: " + SafeCollections.getMessage(t));
            Logger2.e(TAG, "process gateway Error: " + SafeCollections.getMessage(t));
        }
        return response;
    }

    private String buildHeaderValue() {
        if (!TextUtils.isEmpty(cachedHeader)) {
            return cachedHeader;
        }
        // The empty result is not cached, so once a real provider is installed, the next request
        // builds the value and stores it.
        if (RemoteConfig.getRcProvider() instanceof DummyRcProvider) {
            Logger2.e(TAG, "DummyRcProvider, get empty header value");
            return "";
        }
        // For example, config app number 7 gives "V4:7." followed by whatever
        // MUtils.getFormat2AppVersion returns.
        cachedHeader = "V4:" +
                SafeCollections.valueOf(RemoteConfig.getRcProvider().provideMetaInfo().configAppNumber)
                + "." + MUtils.getFormat2AppVersion();

        return cachedHeader;
    }
}
