/*
 * Checks CDN image hosts in two ways. isSupportedDomain asks the config whether a URL's host is
 * trusted or primary. detectDomain probes a URL with a blocking GET on the shared OkHttp client
 * and reports success only when the response body equals an expected fixed string. Any failure of
 * the probe yields false and is logged together with the elapsed time.
 */
package com.valdanor.pinduoduo.glide.okhttp;

import com.bumptech.glide.util.Clock;

import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDomainDetector {

    /**
     * True when the URL is on an image host the config knows: a trusted (secondary) or a primary one.
     */
    public static boolean isSupportedDomain(String url) {
        String host = UrlUtil.getHost(url);
        return GlideConfigManager.getInstance().isTrustedHost(host) || GlideConfigManager.getInstance().isPrimaryHost(host);
    }
    /**
     * Blocks the calling thread until the whole body has been read as a string.
     */
    public static boolean detectDomain(String url) {
        // Passing null options rewrites the URL without any per-request settings.
        url = GlideConfigManager.getInstance().rewriteUrl(url, null).first;
        long startTime = Clock.now();
        Response response = null;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            builder.header("User-Agent", ImageBusiness.getSignature());

            Request request = builder.build();
            // Uses the shared client directly with no event listener, so no metrics are collected
            // for the probe.
            Call mCall = OkHttpProvider.getInstance().getClient().newCall(request);
            response = mCall.execute();
            if (response == null) {
                Logger2.warn("Image.OkHttpDomainDetect", "cdn detect response null, cost:%d, url:%s", Clock.elapsedSince(startTime), url);
                return false;
            }
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                String result = responseBody.string();
                Logger2.debug("Image.OkHttpDomainDetect", "detect result:%s, cost:%d, url:%s", result, Clock.elapsedSince(startTime), url);
                // Compares the whole body to the fixed text, ignoring case; any other body,
                // including an empty one, returns false.
                return "example".equalsIgnoreCase(result);
            } else {
                Logger2.warn("Image.OkHttpDomainDetect", "cdn detect response.body() null, cost:%d, url:%s", Clock.elapsedSince(startTime), url);
            }
        } catch (Exception exception) {
            Logger2.error("Image.OkHttpDomainDetect", "detect host has e:%s, url:%s", exception.toString(), url);
        } finally {
            // Closing the response here releases it on every path, including the early returns and
            // the exception case.
            if (response != null) {
                response.close();
            }
        }
        return false;
    }
}
