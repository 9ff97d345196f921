/*
 * Builds API calls through one OkHttpClient held in a static lazy holder, so every delegate
 * instance shares it. The client builder fixes timeouts and adds a chain of interceptors, an event
 * listener, HTTP DNS and a cookie jar. It adds certificate pinning only when an AB flag is on in a
 * non-debug build. It also reads a second AB flag that can make SSL ignore expired certificates.
 * It registers a listener so that turning that flag off later turns the setting back off.
 * getApiCall ignores the request options and always uses the shared client.
 */
package com.valdanor.startup.core;

import android.os.SystemClock;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.quickcall.hera.interceptors.GzipInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.hera.interceptors.RetryInterceptor;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.http.ssl.SslConfig;
import com.valdanor.pinduoduo.net_adapter.MultiActiveAdapterManager;
import com.valdanor.pinduoduo.net_adapter.hera.DefaultQuickCallBizDelegate;
import com.valdanor.pinduoduo.net_adapter.hera.certificate.AdapterCertificatePinner;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.AssembleInfoInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.ConnectionRecordInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.DefaultPnetInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.MultiActiveInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.ShortLinkInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.WrapperInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.YakTimeInfoInterceptor;
import com.valdanor.pinduoduo.net_adapter.hera.report.DetailEventListener;
import com.valdanor.pinduoduo.net_base.hera.LazyValue;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.startup.intercepter.StationLongLinkInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class QuickCallBizDelegateImpl extends DefaultQuickCallBizDelegate {
    private static final String TAG = "QuickCallBizDelegateImpl";

    /**
     * Static, so the client that create() builds serves every instance of this delegate.
     */
    static final LazyValue<OkHttpClient> apiClientHolder = new LazyValue<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return createApiClient();
        }

        protected OkHttpClient createApiClient() {
            // Start point for the setup time logged below; it is read before build(), so that call
            // is not counted.
            long startTime = SystemClock.elapsedRealtime();
            // One jar object is handed to the long-link interceptor, the Pnet interceptor and the
            // client, so all of them share the same cookie handling.
            CookieJar dynamicCookie = CookieJar.NO_COOKIES;
            StationLongLinkInterceptor longLinkInterceptor = new StationLongLinkInterceptor(dynamicCookie);
            // Connect and write time out after 10 s and reads after 30 s. Application interceptors
            // run in the order added: WrapperInterceptor sees each call first and
            // ShortLinkInterceptor last. The network interceptor runs once per network request,
            // after a connection is chosen.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new WrapperInterceptor())
                    .addInterceptor(new ConnectionRecordInterceptor())
                    .addInterceptor(RemoteConfig.instance().interceptor())
                    .addInterceptor(new AssembleInfoInterceptor(MultiActiveAdapterManager.getAdapter()))
                    .addInterceptor(longLinkInterceptor)
                    .addInterceptor(new MultiActiveInterceptor(MultiActiveAdapterManager.getAdapter()))
                    .addInterceptor(new DefaultPnetInterceptor(dynamicCookie, MultiActiveAdapterManager.getAdapter(),
                            null))
                    .addInterceptor(new RetryInterceptor())
                    .addInterceptor(new GzipInterceptor())
                    .addInterceptor(new ShortLinkInterceptor())
                    .eventListener(new DetailEventListener())
                    .addNetworkInterceptor(new YakTimeInfoInterceptor())
                    .dns(new HttpDnsResolver())
                    .cookieJar(dynamicCookie != null?dynamicCookie:CookieJar.NO_COOKIES);

            // Both parts are read once, when the client is built. Flipping the AB flag later does
            // not add or remove pinning from the built client.
            boolean useCertVerify = AbTestManager.getBoolean("ab_cert_pinner_15201",false)
                    && !AppBuildInfo.isDebugMode();
            if (useCertVerify) {
                // Added after YakTimeInfoInterceptor, so it runs after it in the network chain.
                builder.addNetworkInterceptor(createCertificatePinner());
            }
            long consumedTimeMs = SystemClock.elapsedRealtime() - startTime;
            // The ignore setting is only ever switched on here, at build time. For example, flag
            // true at build sets it on; a later change to false reaches the listener, which
            // switches it off.
            boolean ignoreCertificateExpired = AbTestManager
                    .getBoolean("open_ignore_certificate_expired_10500", false);
            if (ignoreCertificateExpired) {
                SslConfig.setIgnoreCertificateExpired(true);
            }
            // Registered on every client build, and the build runs from the lazy holder.
            AbTestManager.registerExpListener("open_ignore_certificate_expired_10500", true,
                    () -> restoreCertificateCheck());

            Logger2.i(TAG, "use default apiClient:%d cookirJar:%s", consumedTimeMs,
                    dynamicCookie != null);
            return builder.build();
        }

        // Only clears the ignore setting and never sets it. A change from false to true after the
        // build leaves the setting as it was.
        private void restoreCertificateCheck() {
            boolean ignoreCertificateExpired = AbTestManager
                    .getBoolean("open_ignore_certificate_expired_10500", false);
            if (!ignoreCertificateExpired) {
                SslConfig.setIgnoreCertificateExpired(false);
            }
        }
    };

    /**
     * Builds a pinner that maps one wildcard host pattern to thirteen sha256 pins. Its listener
     * always reports itself enabled and non-strict, and it ignores pin-failure reports.
     */
    private static AdapterCertificatePinner createCertificatePinner() {
        final HashMap<String, List<String>> pinSet = new HashMap<>();
        // Double-brace initialisation: an anonymous ArrayList subclass whose initializer adds the
        // pins.
        final ArrayList<String> certificates = new ArrayList<String>() {
            {
                add("sha256/3e9099b5015e8f486c00bcea9d111ee721faba355a89bcf1df69561e3dc6325c");
                add("sha256/7d05ebb682339f8c9451ee094eebfefa7953a114edb2f44949452fab7d2fc185");
                add("sha256/7e37cb8b4c47090cab36551ba6f45db840680fba166a952db100717f43053fc2");
                add("sha256/4348a0e9444c78cb265e058d5e8944b4d84f9662bd26db257f8934a443c70161");
                add("sha256/cb3ccbb76031e5e0138f8dd39a23f9de47ffc35e43c1144cea27d46a5ab1cb5f");
                add("sha256/31ad6648f8104138c738f39ea4320133393e3a18cc02296ef97c2ac9ef6731d0");
                add("sha256/7431e5f4c3c1ce4690774f0b61e05440883ba9a01ed00ba6abd7806ed3b118cf");
                add("sha256/552f7bdcf1a7af9e6ce672017f4f12abf77240c78e761ac203d1d9d20ac89988");
                add("sha256/cbb522d7b7f127ad6a0113865bdf1cd4102e7d0759af635a7cf4720dc963c53b");
                add("sha256/bec94911c2955676db6c0a550986d76e3ba005667c442c9762b4fbb773de228c");
                add("sha256/179fbc148a3dd00fd24ea13458cc43bfa7f59c8182d783a513f6ebec100c8924");
                add("sha256/ca42dd41745fd0b81eb902362cf9d8bf719da1bd1b1efc946f5b4c99f42c1b9e");
                add("sha256/ebd41040e4bb3ec742c9e381d31ef2a41a48b6685c96e7cef3c1df6cd4331c99");
            }
        };

        SafeCollections.put(pinSet, "*.pinduoduo.com", certificates);
        final AdapterCertificatePinner.CheckListener checkListener = new AdapterCertificatePinner.CheckListener() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void onPinFailed(Map<String, String> map) {
            }

            @Override
            public boolean isStrict() {
                return false;
            }
        };
        return new AdapterCertificatePinner.Builder().addCertificates(pinSet).setListener(checkListener).build();
    }

    @Override
    public Call getApiCall(Request request, Options options) {
        // Options are not used. The call always comes from the shared client, which the holder
        // creates on first use.
        return apiClientHolder.get().newCall(request);
    }

    @Override
    public String getShardValueFromshardKey(String shardKey) {
        // Returns an empty string for every shard key.
        return "";
    }
}
