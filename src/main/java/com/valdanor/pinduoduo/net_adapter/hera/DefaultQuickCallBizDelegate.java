/*
 * Supplies the OkHttpClient instances behind QuickCall calls: three static, lazily built clients
 * for the webfast, web and API paths. getWebfastCall and getWebfastClient use the webfast client,
 * while getApiCall sends requests whose options mark the WEB module type to the web client and all
 * others to the API client. The web and API clients share one interceptor chain; they differ in
 * cookie handling and in an extra network interceptor on the API client. All three use 10 s
 * connect and write timeouts, a 30 s read timeout and HttpDnsResolver.
 */
package com.valdanor.pinduoduo.net_adapter.hera;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.cookie.CookieManagerCollector;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.arch.quickcall.hera.interceptors.GzipInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.hera.interceptors.RetryInterceptor;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.net_adapter.MultiActiveAdapterManager;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.AssembleInfoInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.ConnectionRecordInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.DefaultPnetInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.LongLinkInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.MultiActiveInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.RetryCountInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.ShortLinkInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.WrapperInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.YakTimeInfoInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.report.CallTimingEventListener;
import com.valdanor.pinduoduo.net_adapter.hera.report.DetailEventListener;
import com.valdanor.pinduoduo.net_base.hera.LazyValue;
import com.valdanor.pinduoduo.net_base.hera.model.Options;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DefaultQuickCallBizDelegate extends AbstractQuickCallBizDelegate {

    private static final String TAG = "DefaultQuickCallBizDelegate";

    /**
     * Lightweight client with only the connection recording, info assembly and multi-active
     * interceptors plus CallTimingEventListener, using the web cookie jar.
     */
    static final LazyValue<OkHttpClient> defaultWebfastClient = new LazyValue<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return createClient();
        }

        protected OkHttpClient createClient() {
            long s = SystemClock.elapsedRealtime();
            // CookieManagerCollector may return null; the client then falls back to
            // CookieJar.NO_COOKIES, and the log line records whether a jar was found.
            CookieJar cookieJar = CookieManagerCollector.getCookieJar(ModuleType.WEB);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.eventListener(new CallTimingEventListener()).connectTimeout(10, TimeUnit.SECONDS).
                    writeTimeout(10, TimeUnit.SECONDS).
                    readTimeout(30, TimeUnit.SECONDS).
                    addInterceptor(new ConnectionRecordInterceptor()).
                    addInterceptor(new AssembleInfoInterceptor(MultiActiveAdapterManager.getAdapter())).
                    addInterceptor(new MultiActiveInterceptor(MultiActiveAdapterManager.getAdapter())).
                    dns(new HttpDnsResolver()).
                    cookieJar(cookieJar != null ? cookieJar : CookieJar.NO_COOKIES);
            Logger2.info(TAG, "use default webfastClient:%d cookirJar:%s",SystemClock.elapsedRealtime() - s, cookieJar != null);
            return builder.build();
        }
    };

    /**
     * Full-chain client for requests marked as the WEB module, carrying web cookies and reporting
     * through DetailEventListener.
     */
    static final LazyValue<OkHttpClient> defaultWebClient = new LazyValue<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return createClient();
        }

        // Application interceptors run in the order they are added, from WrapperInterceptor down
        // to ShortLinkInterceptor, before any connection is made. YakTimeInfoInterceptor is added
        // as a network interceptor, so it runs on the network side once a connection is in use.
        protected OkHttpClient createClient() {
            long s = SystemClock.elapsedRealtime();
            // LongLinkInterceptor and DefaultPnetInterceptor receive this jar as returned, even
            // when it is null; only the client's own cookieJar setting falls back to NO_COOKIES.
            CookieJar cookieJar = CookieManagerCollector.getCookieJar(ModuleType.WEB);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10, TimeUnit.SECONDS).
                    writeTimeout(10, TimeUnit.SECONDS).
                    readTimeout(30, TimeUnit.SECONDS).
                    addInterceptor(new WrapperInterceptor()).
                    addInterceptor(new ConnectionRecordInterceptor()).
                    addInterceptor(new AssembleInfoInterceptor(MultiActiveAdapterManager.getAdapter())).
                    addInterceptor(new LongLinkInterceptor(cookieJar)).
                    addInterceptor(new MultiActiveInterceptor(MultiActiveAdapterManager.getAdapter())).
                    addInterceptor(new DefaultPnetInterceptor(cookieJar, MultiActiveAdapterManager.getAdapter(), null)).
                    addInterceptor(new RetryInterceptor()).
                    addInterceptor(new GzipInterceptor()).
                    addInterceptor(new ShortLinkInterceptor()).
                    eventListener(new DetailEventListener()).
                    addNetworkInterceptor(new YakTimeInfoInterceptor()).
                    dns(new HttpDnsResolver()).
                    cookieJar(cookieJar != null ? cookieJar : CookieJar.NO_COOKIES);
            Logger2.info(TAG, "use default webClient:%d cookirJar:%s",SystemClock.elapsedRealtime() - s, cookieJar != null);
            return builder.build();
        }
    };

    /**
     * Same chain as the web client but without cookies, and with RetryCountInterceptor added as a
     * second network interceptor after YakTimeInfoInterceptor.
     */
    static final LazyValue<OkHttpClient> defaultApiClient = new LazyValue<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return createClient();
        }

        protected OkHttpClient createClient() {
            long s = SystemClock.elapsedRealtime();
            // Cookies are off for the whole chain, so the interceptors given this jar see
            // NO_COOKIES rather than a web jar.
            CookieJar cookieJar = CookieJar.NO_COOKIES;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(10, TimeUnit.SECONDS).
                    writeTimeout(10, TimeUnit.SECONDS).
                    readTimeout(30, TimeUnit.SECONDS).
                    addInterceptor(new WrapperInterceptor()).
                    addInterceptor(new ConnectionRecordInterceptor()).
                    addInterceptor(new AssembleInfoInterceptor(MultiActiveAdapterManager.getAdapter())).
                    addInterceptor(new LongLinkInterceptor(cookieJar)).
                    addInterceptor(new MultiActiveInterceptor(MultiActiveAdapterManager.getAdapter())).
                    addInterceptor(new DefaultPnetInterceptor(cookieJar, MultiActiveAdapterManager.getAdapter(), null)).
                    addInterceptor(new RetryInterceptor()).
                    addInterceptor(new GzipInterceptor()).
                    addInterceptor(new ShortLinkInterceptor()).
                    eventListener(new DetailEventListener()).
                    addNetworkInterceptor(new YakTimeInfoInterceptor()).
                    dns(new HttpDnsResolver()).
                    cookieJar(cookieJar != null ? cookieJar : CookieJar.NO_COOKIES).
                    addNetworkInterceptor(new RetryCountInterceptor());
            Logger2.info(TAG, "use default apiClient:%d cookirJar:%s",SystemClock.elapsedRealtime() - s, cookieJar != null);
            return builder.build();
        }
    };

    @Override
    public Call getWebfastCall(Request request, Options options) {
        // Options are ignored; every webfast request shares the one client.
        return defaultWebfastClient.get().newCall(request);
    }

    @Override
    public OkHttpClient getWebfastClient() {
        return defaultWebfastClient.get();
    }

    @Override
    public Call getApiCall(Request request, Options options) {
        // Routing depends only on the module-type extra; null options or any other value select
        // the API client.
        if (isWebRequest(options)) {
            return defaultWebClient.get().newCall(request);
        } else {
            return defaultApiClient.get().newCall(request);
        }
    }

    private static boolean isWebRequest(Options options) {
        if (options == null) {
            return false;
        }
        // For example, an extra equal to ModuleType.WEB.toString() selects the web client, while a
        // missing extra compares unequal and selects the API client.
        String moduleType = options.getExtra("extension_module_type");
        return TextUtils.equals(ModuleType.WEB.toString(), moduleType);
    }

}
