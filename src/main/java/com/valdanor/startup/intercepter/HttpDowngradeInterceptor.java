/*
 * Rewrites a request URL that starts with "https:" to "http:" before passing it down the OkHttp
 * chain, but only while the startup config flag "is_http" is true. Every other request proceeds
 * unchanged.
 */
package com.valdanor.startup.intercepter;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.utils.ServiceEnv;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDowngradeInterceptor implements Interceptor {

    @Override // okhttp3.Interceptor
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!isHttpEnabled() || request.url() == null) {
            return chain.proceed(request);
        }

        String urlStr = request.url().toString();
        if (urlStr != null && urlStr.startsWith("https:")) {
            String newURL = urlStr.replaceFirst("https:", "http:");
            Logger2.i("HttpInterceptor", "use http:%s", newURL);
            return chain.proceed(request.newBuilder().url(newURL).build());
        }
        return chain.proceed(request);
    }

    /**
     * Public and static because StationLongLinkInterceptor also reads it. It is false when the key
     * is absent.
     */
    public static boolean isHttpEnabled() {
        return ServiceEnv.startupConfig.getBoolean("is_http", false);
    }
}
