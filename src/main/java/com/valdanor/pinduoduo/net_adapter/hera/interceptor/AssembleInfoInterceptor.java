/*
 * Makes sure each request carries a RequestDetail and a ConnectProfile tag, looks up multi-active
 * routing info for the request's host and path, and stamps when this assembly step ended.
 * Web-module requests skip the lookup unless both the web multi-active AB switch in the
 * RequestDetail and the request's web multi-active option are on. Shard key and value from the
 * request Options go to the adapter. When the returned info expects that same shard key, they are
 * sent as an x-hebo-shard header. The rebuilt request, not the original, is what proceeds down the
 * chain on every path.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.arch.quickcall.hera.ConnectProfileUtils;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.net_adapter.AbstractMultiActiveAdapter;
import com.valdanor.pinduoduo.net_base.hera.model.ConnectProfile;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebTimingModel;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AssembleInfoInterceptor implements Interceptor {

    private static final String TAG = "AssembleInfoInterceptor";

    /**
     * Source of multi-active routing info; when it is null the lookup is skipped, an error is
     * logged, and the request still proceeds.
     */
    private AbstractMultiActiveAdapter adapter;

    public AssembleInfoInterceptor(AbstractMultiActiveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Both tags are read from the original call and request; any missing one is created below
        // and attached to the builder, so later interceptors see it on the rebuilt request.
        RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromCall(chain.call());
        Request realRequest = chain.request();
        ConnectProfile connectProfile = ConnectProfileUtils.getConnectProfile(realRequest);
        Request.Builder builder = chain.request().newBuilder();

        // A freshly created detail gets a fixed placeholder trace id so its origin shows in logs;
        // from here on requestDetail is non-null.
        if (requestDetail == null) {
            requestDetail = new RequestDetail();
            requestDetail.traceId = "auto_fill_trace";
            builder.tag(RequestDetail.class, requestDetail);
            Logger2.d(TAG, "fill RequestDetailModel");
        }

        if (connectProfile == null) {
            builder.tag(ConnectProfile.class, new ConnectProfile());
            Logger2.d(TAG, "fill ConnectProfile");
        }

        // A web-module request (extension_module_type equal to ModuleType.WEB) leaves early
        // without a multi-active lookup unless both the AB switch and the per-request status
        // option allow it. Each early exit still stamps assembleInfoEndTime and proceeds with the
        // builder, so the filled tags are kept.
        if (realRequest != null) {
            Options options = realRequest.tag(Options.class);
            if (options != null && TextUtils.equals(options.getOption("extension_module_type"), ModuleType.WEB.toString())) {
                if (!requestDetail.abConfig.isWebMultiActive) {
                    Logger2.i(TAG, "of web multi active ab false. url:%s", realRequest.url().toString());
                    if (requestDetail != null) {
                        requestDetail.assembleInfoEndTime = SystemClock.elapsedRealtime();
                    }
                    return chain.proceed(builder.build());
                }
                if (!TextUtils.equals(options.getOption("extension_web_multi_active_status"), QuickCall.WebMultiActiveStatus.WEB_MULTI_ACTIVE_TRUE.getStatus())) {
                    Logger2.i(TAG, "of web multi active disable. url:%s", realRequest.url().toString());
                    if (requestDetail != null) {
                        requestDetail.assembleInfoEndTime = SystemClock.elapsedRealtime();
                    }
                    return chain.proceed(builder.build());
                }
                Logger2.i(TAG, "of web multi active enable. url:%s", realRequest.url().toString());
                // In fast-web mode the FastWebTimingModel tag, if present, is flagged and stamped
                // so the web timeline records when multi-active was applied.
                if (TextUtils.equals(options.getOption("extension_fast_web_status"), QuickCall.FastWebStatus.FAST_WEB_TRUE.getStatus())) {
                    FastWebTimingModel fastWebTimingModel = realRequest.tag(FastWebTimingModel.class);
                    if (fastWebTimingModel != null) {
                        fastWebTimingModel.webMultiActive = true;
                        fastWebTimingModel.webMultiActiveTime = SystemClock.elapsedRealtime();
                    }
                }
            }
        }

        // Options are read again because the earlier read is scoped to the web block; non-web
        // requests reach this point directly.
        Options options = null;
        if (realRequest != null) {
            options = realRequest.tag(Options.class);
        }
        // Without shard info both values stay empty, which the header check below rejects, so no
        // shard header is sent.
        String shardKey = "";
        Pair pair;
        String shardValue;
        if (options != null && (pair = options.getShardInfo()) != null) {
            shardKey = (String) pair.first;
            shardValue = (String) pair.second;
        } else {
            shardValue = "";
        }

        if (adapter != null) {
            String url = realRequest.url().toString();
            // The adapter resolves routing from host, path and shard; a null result leaves
            // requestDetail.multiActiveInfo untouched and adds no header.
            MultiActiveInfo callInfo = adapter.getMultiActiveInfo(UrlUtils2.getHost(url), UrlUtils2.getPath(url), shardKey, shardValue);
            if (callInfo != null) {
                requestDetail.multiActiveInfo = callInfo;
                // The header is added only when the request's shard key is non-empty, equals the
                // key the routing info expects, and has a value. For example, key uid with value
                // 42 gives x-hebo-shard: uid=42. On a key mismatch the info is still stored but no
                // header is sent.
                if (!TextUtils.isEmpty(shardKey) && !TextUtils.isEmpty(callInfo.shardKey) && TextUtils.equals(callInfo.shardKey, shardKey)
                        && !TextUtils.isEmpty(shardValue)) {
                    builder.header("x-hebo-shard", shardKey + "=" + shardValue);
                }
                requestDetail.addLog(TAG, "fill url:" + url + ",multiActiveInfo:" + callInfo);
            }
        } else {
            Logger2.e(TAG, "AssembleInfoInterceptor is null");
        }
        // Marks the end of assembly with the monotonic clock, the same clock the early-exit paths
        // use.
        if (requestDetail != null) {
            requestDetail.assembleInfoEndTime = SystemClock.elapsedRealtime();
        }
        return chain.proceed(builder.build());
    }
}
