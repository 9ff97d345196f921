/*
 * Rewrites each request's URL to a host chosen by the multi-active adapter, adds a "multi-set"
 * header, and copies the routing result into the call's RequestDetail for reporting. Web-module
 * requests are rewritten only when both the call's net config and the request's options enable web
 * multi-active; otherwise they go on unchanged. Which adapter lookup runs depends on that web flag
 * and on a process-wide experiment flag. That flag is read on the first intercept and kept current
 * by a listener. Start and end times around the chain bracket the step in the RequestDetail.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.arch.quickcall.hera.ConnectProfileUtils;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.net_adapter.AbstractMultiActiveAdapter;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebTimingModel;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MultiActiveInterceptor implements Interceptor {
    /**
     * Adapter that does the host lookups. When it is null, requests keep their original URL and an
     * error is logged.
     */
    private AbstractMultiActiveAdapter multiActiveAdapter = null;

    /**
     * Shared by all instances, so the experiment is read and the listener registered once per
     * process.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Volatile so that a value written by the experiment listener is seen by threads already
     * intercepting.
     */
    private static volatile boolean slRedirectHostV2Enabled = false;

    public MultiActiveInterceptor(AbstractMultiActiveAdapter multiActiveAdapter) {
        this.multiActiveAdapter = multiActiveAdapter;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Must run before the lookup choice below reads slRedirectHostV2Enabled. After the first
        // call it does nothing.
        initSlRedirectHostFlag();
        RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromCall(chain.call());
        markRequestStart(requestDetail);
        boolean isWebMultiActive = false;
        FastWebTimingModel fastWebTimingModel = null;
        Request request = chain.request();
        ConnectProfileUtils.getConnectProfile(request);
        // The builder starts as a copy of the request, so the early returns below proceed with an
        // identical request.
        Request.Builder builder = request.newBuilder();
        if(request != null) {
            Options options = request.tag(Options.class);
            // Only web-module requests are gated here. Requests of any other module type, or
            // without Options, fall through to the redirect lookup.
            if (options != null && TextUtils.equals(options.get("extension_module_type"), ModuleType.WEB.toString())) {
                if (requestDetail != null && requestDetail.netConfig.isWebMultiActive) {
                    if (TextUtils.equals(options.get("extension_web_multi_active_status"), QuickCall.WebMultiActiveStatus.WEB_MULTI_ACTIVE_TRUE.getStatus())) {
                        isWebMultiActive = true;
                        Logger2.info("MultiActiveInterceptor", "of web multi active enable. url:%s", request.url().toString());
                        // Fast-web timing is picked up only for web multi-active requests whose
                        // options mark them as fast web. It is filled in after a successful
                        // redirect.
                        if (TextUtils.equals(options.get("extension_fast_web_status"), QuickCall.FastWebStatus.FAST_WEB_TRUE.getStatus())) {
                            fastWebTimingModel = request.tag(FastWebTimingModel.class);
                        }
                    } else {
                        Logger2.info("MultiActiveInterceptor", "of web multi active disable. url:%s", request.url().toString());
                        return chain.proceed(builder.build());
                    }
                } else {
                    Logger2.info("MultiActiveInterceptor", "of web multi active ab false. url:%s", request.url().toString());
                    return chain.proceed(builder.build());
                }
            }
        }
        String traceId = "";
        String userId = "";
        String platform = "";
        List<String> nibIps = new ArrayList<>();
        // Without multi-active info, the lookup runs with empty strings and an empty IP list.
        if (requestDetail != null && requestDetail.multiActiveInfo != null) {
            traceId = requestDetail.multiActiveInfo.traceId;
            userId = requestDetail.multiActiveInfo.userId;
            platform = requestDetail.multiActiveInfo.platform;
            nibIps = requestDetail.multiActiveInfo.nibIps;
        }
        if (this.multiActiveAdapter != null) {
            try {
                String originUrl = request.url().toString();
                AbstractMultiActiveAdapter.Result result = null;
                boolean useSlRedirect = false;
                // Web multi-active always uses the V2 lookup. Other requests use V2 only while the
                // experiment flag is on. useSlRedirect marks that V2 ran, so its redirect IPs and
                // host are stored.
                if (isWebMultiActive) {
                    useSlRedirect = true;
                    result = this.multiActiveAdapter.getRedirectHostInfoV2(originUrl, traceId, userId, platform, nibIps);
                } else if (!slRedirectHostV2Enabled) {
                    result = this.multiActiveAdapter.getRedirectHostInfo(originUrl, traceId, userId, platform, nibIps);
                } else {
                    useSlRedirect = true;
                    result = this.multiActiveAdapter.getRedirectHostInfoV2(originUrl, traceId, userId, platform, nibIps);
                }
                // A missing or empty redirect URL means no rewrite: the request keeps its original
                // URL, gets no multi-set header, and "0,0" is stored as its multi-set.
                if (result == null || TextUtils.isEmpty(result.redirectUrl)) {
                    if (requestDetail != null) {
                        requestDetail.multiSet = "0,0";
                    }
                    Logger2.error("MultiActiveInterceptor", "redirectHostInfo info is null url:%s", originUrl);
                } else {
                    if (useSlRedirect && (requestDetail != null && requestDetail.multiActiveInfo != null)) {
                        // A null IP list is replaced by an empty one, so later readers such as the
                        // log below can call toString on it.
                        requestDetail.multiActiveInfo.redirectIps = (result.redirectIps == null) ? new ArrayList<>() : result.redirectIps;
                        requestDetail.multiActiveInfo.redirectHost = result.redirectHost;
                    }
                    if (isWebMultiActive) {
                        builder.url(result.redirectUrl);
                        if (fastWebTimingModel != null) {
                            fastWebTimingModel.redirectEndTime = SystemClock.elapsedRealtime();
                            fastWebTimingModel.hostReplaced = result.hostReplaced;
                            fastWebTimingModel.redirectSource = result.redirectSource;
                            fastWebTimingModel.redirectHost = result.redirectHost;
                            Logger2.info("MultiActiveInterceptor", "of web redirect host:%s, startTime:%d, endTime:%d, ips:%s"
                                    , fastWebTimingModel.redirectHost, fastWebTimingModel.redirectStartTime, fastWebTimingModel.redirectEndTime,
                                    (requestDetail != null && requestDetail.multiActiveInfo != null) ? requestDetail.multiActiveInfo.redirectIps.toString() : "");
                        }
                    } else {
                        builder.url(result.redirectUrl);
                    }
                    // The header value is the adapter's multi-set, a comma, then the platform; for
                    // example, multi-set "a" and platform "b" give "a,b".
                    builder.header("multi-set", result.multiSet + "," + platform);
                    if (requestDetail != null) {
                        requestDetail.multiSet = result.multiSet;
                        // Booleans are stored as "1" or "0" and numbers as strings for the report.
                        requestDetail.cacheHit = result.cacheHit ? "1" : "0";
                        requestDetail.ruleId = String.valueOf(result.ruleId);
                        requestDetail.ruleVersion = String.valueOf(result.ruleVersion);
                        requestDetail.configVersion = String.valueOf(result.configVersion);
                        requestDetail.hostReplaced = result.hostReplaced ? "1" : "0";
                        requestDetail.redirectHost = result.redirectHost;
                        requestDetail.multiActiveExtra = result.extraInfo;
                        requestDetail.numberExtras.put("av_redirectHostLogic_cost", result.redirectHostLogicCost);
                        requestDetail.stringExtras.put("af_forceInit_nova_ab", !result.forceInitNovaAb ? "0" : "1");
                    }
                }
            } catch (Exception e) {
                // Any failure in the lookup or the copying is logged and swallowed. The request
                // then proceeds with whatever URL and header the builder holds at that point.
                Logger2.info("MultiActiveInterceptor", "e:%s", SafeCollections.getThrowableString(e));
            }
        } else {
            Logger2.error("MultiActiveInterceptor", "AbstractMultiActiveAdapter is null");
        }
        try {
            // The finally block records the end time even when proceed throws.
            return chain.proceed(builder.build());
        } finally {
            markRequestEnd(requestDetail);
        }
    }

    /**
     * Uses elapsedRealtime so that start and end compare correctly despite wall-clock changes.
     */
    private static void markRequestStart(RequestDetail requestDetailModel) {
        if (requestDetailModel != null) {
            requestDetailModel.multiActiveStartTime = SystemClock.elapsedRealtime();
        }
    }

    private static void markRequestEnd(RequestDetail requestDetailModel) {
        if (requestDetailModel != null) {
            requestDetailModel.multiActiveEndTime = SystemClock.elapsedRealtime();
        }
    }

    private static void initSlRedirectHostFlag() {
        // compareAndSet lets exactly one thread read the experiment and register the listener.
        // Another thread racing it may still see the default false until that read completes.
        if (initialized.compareAndSet(false, true)) {
            slRedirectHostV2Enabled = TextUtils.equals("true", AbTestManager.getExpValue("ab_exp_short_link_redirect_host_v2_66000", "false"));
            Logger2.info("MultiActiveInterceptor", "init abSLRedirectHostV2:%s", slRedirectHostV2Enabled);
            AbTestManager.addExpListener("ab_exp_short_link_redirect_host_v2_66000", false, () -> refreshSlRedirectHostFlag());
        }
    }

    /**
     * Called by the experiment listener. Anything other than exactly "true", including the "false"
     * default, turns V2 off.
     */
    private static void refreshSlRedirectHostFlag() {
        slRedirectHostV2Enabled = TextUtils.equals("true", AbTestManager.getExpValue("ab_exp_short_link_redirect_host_v2_66000", "false"));
        Logger2.info("MultiActiveInterceptor", " update abSLRedirectHostV2:%s", slRedirectHostV2Enabled);
    }
}
