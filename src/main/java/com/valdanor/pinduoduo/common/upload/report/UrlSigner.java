package com.valdanor.pinduoduo.common.upload.report;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.foundation.uikit.utils.UserAgentHelper;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.common.upload.callback.GalerieInnerImpl;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;

import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Query parameters, tokens and headers that go onto upload URLs.
 */
public class UrlSigner {

    /**
     * Adds the app version and user id the host app gives.
     */
    public static String appendCommonParams(String url, UploadRequest request) {
        GalerieInnerImpl impl = GalerieService.getInstance().getGalerieInnerImpl();
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (impl == null || httpUrl == null) {
            return url;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (!TextUtils.isEmpty(impl.getVersionName())) {
            builder.addQueryParameter("app_version", impl.getVersionName());
        }
        if (!TextUtils.isEmpty(impl.getUid())) {
            builder.addQueryParameter("uid", impl.getUid());
        }
        return builder.build().toString();
    }

    /**
     * Marks requests of a debug build, so the hosts can tell them apart.
     */
    public static String appendQaParams(String url, UploadRequest request) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null || !request.isDebug()) {
            return url;
        }
        return httpUrl.newBuilder().addQueryParameter("qa", "1").build().toString();
    }

    /**
     * Scales bytes sent of a request body to bytes of the file part it carries.
     */
    public static long convertProgress(long current, long total, long realTotal) {
        if (total <= 0) {
            return 0;
        }
        return Math.min(realTotal, current * realTotal / total);
    }

    public static HostnameVerifier createHostVerifier(String pattern) {
        final HostnameVerifier fallback = HttpsURLConnection.getDefaultHostnameVerifier();
        return (hostname, session) -> {
            if (pattern.startsWith("*.") && hostname != null) {
                String suffix = pattern.substring(1);
                if (hostname.endsWith(suffix) && hostname.indexOf('.') == hostname.length() - suffix.length()) {
                    return fallback.verify(hostname, session);
                }
            }
            return fallback.verify(hostname, session);
        };
    }

    /**
     * The anti-token for an upload URL whose path or bucket is configured to carry one; the
     * network layer makes it. Empty otherwise.
     */
    public static String getAntiToken(UploadRequest request, String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return "";
        }
        GalerieUploadConfig config = GalerieUploadConfig.getInstance();
        if (!contains(config.getEnableAntiTokenPathMap(), "enable_anti_token_path", httpUrl.encodedPath())
                && !contains(config.getEnableAntiTokenTagMap(), "enable_anti_token_tag", request.getBucket())) {
            return "";
        }
        Request raw = new Request.Builder().url(httpUrl).build();
        Request.Builder builder = raw.newBuilder();
        QuickCallBizLogic.getInstance().wrapAntiToken(builder, raw, false);
        String token = builder.build().header("anti-token");
        return token == null ? "" : token;
    }

    public static String getUserAgent() {
        return UserAgentHelper.getUserAgent();
    }

    /**
     * The business tag a file upload is filed under, sent with its body.
     */
    public static Pair<String, String> getExtraBodyParam(UploadRequest request, UploadTaskType.UploadMode type) {
        if (request instanceof FileUploadRequest && !TextUtils.isEmpty(((FileUploadRequest) request).getBizTag())) {
            return new Pair<>("biz_tag", ((FileUploadRequest) request).getBizTag());
        }
        return null;
    }

    private static boolean contains(Map<String, List<String>> map, String key, String value) {
        if (map == null || TextUtils.isEmpty(value)) {
            return false;
        }
        Object list = map.get(key);
        return list instanceof List && ((List<?>) list).contains(value);
    }
}
