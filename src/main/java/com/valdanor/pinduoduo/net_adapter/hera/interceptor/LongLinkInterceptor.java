/*
 * Supplies long-link hooks for a request. It decides long-link eligibility by host and prepares
 * the long-link copy by adding an anti-token and a signature, recording their timings. On the
 * short-link path it attaches cookies from the CookieJar before sending and saves Set-Cookie
 * headers from the response. Long-link responses go to YakTimeInfoInterceptor.processYakTimeInfo
 * for server time sync. Loading and saving use the same CookieJar instance, so cookies saved from
 * one short-link response can be attached to later short-link requests the jar matches.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.api.helper.LongLinkReqControlLogic;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 合并Cookie处理逻辑
 */
public class LongLinkInterceptor extends AbstractLongLinkInterceptor {

    private static final String LOGTAG = "LongLinkInterceptor";

    /**
     * May be null; both cookie helpers then do nothing and requests pass through unchanged.
     */
    private final CookieJar cookieJar;

    public LongLinkInterceptor(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    @Override
    public boolean isLongLinkEnabled() {
        return true;
    }

    @Override
    public boolean isLongLinkUrl(String url) {
        // Eligibility depends only on the host; an empty URL is never treated as long-link.
        if(!TextUtils.isEmpty(url)) {
            return LongLinkReqControlLogic.getsInstance().canWaitLongLink(UrlUtils2.getHost(url));
        }
        return false;
    }

    @Override
    public Request prepareLongLinkRequest(Request request) {
        Request.Builder builder = request.newBuilder();
        RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromRequest(request);
        Options options = request.tag(Options.class);

        // The anti-token is forced when the request has no Options at all; otherwise it is forced
        // only when the isForceAntiToken option parses as true.
        long antiCnst = 0L;

        long t1 = SystemClock.elapsedRealtime();
        QuickCallBizLogic.getInstance().wrapAntiToken(builder, request, options == null || SafeFormatUtils.safeParseBoolean(options.getOption("isForceAntiToken")));
        antiCnst = SystemClock.elapsedRealtime() - t1;

        // Costs and wrapped flags are written only after signing succeeds. A signature exception
        // is logged, and the request is still built without these fields recorded.
        try {
            long t2 = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().wrapSignature(builder, request);
            long signCost = (SystemClock.elapsedRealtime() - t2);
            if (requestDetail != null) {
                requestDetail.longLinkSignCost = signCost;
                requestDetail.longLinkSignWrapped = true;
                requestDetail.longLinkAntiTokenCost = antiCnst;
                requestDetail.longLinkAntiTokenWrapped = true;
            }
        } catch (Exception e) {
            Logger2.w(LOGTAG, "add signature error:" + e.toString());
        }

        return builder.build();
    }

    @Override
    public void onLongLinkResult(long netCost, Response response) {
        // netCost is the long-link round trip in milliseconds; it is used to estimate server time.
        YakTimeInfoInterceptor.processYakTimeInfo(netCost, response);
    }

    @Override
    public Request prepareSendRequest(Request request) {
        return attachCookies(request);
    }

    @Override
    public void onShortLinkResult(Response response) {
        // Only short-link responses update the cookie jar.
        if(response != null)
            storeCookies(response);
    }


    @Override
    public boolean shouldTryLongLink(Request request) {
        return true;
    }

    /**
     * Joins cookies into a single Cookie header value; for example, cookies a=1 and b=2 become
     * a=1; b=2.
     */
    private static String joinCookies(List<Cookie> cookies) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, size = SafeCollections.size(cookies); i < size; i++) {
            if (i > 0)
                sb.append("; ");

            Cookie cookie = SafeCollections.get(cookies, i);
            sb.append(cookie.name()).append('=').append(cookie.value());
        }
        return sb.toString();
    }

    /**
     * header() replaces any Cookie header already on the request. When the jar returns no cookies,
     * the same request object is returned.
     */
    private Request attachCookies(Request request) {
        if (cookieJar != null) {
            List<Cookie> cookies = cookieJar.loadForRequest(request.url());
            if (!cookies.isEmpty()) {
                String commonJoined = joinCookies(cookies);
                return request.newBuilder().header("Cookie", commonJoined).build();
            }
        }

        return request;
    }

    private void storeCookies(Response response) {
        if (cookieJar != null) {
            HttpUrl url = response.request().url();
            if (url == null || response.headers() == null)
                return;

            // Parses every Set-Cookie header against the request URL; nothing is saved when none
            // parse.
            List<Cookie> cookies = Cookie.parseAll(url, response.headers());
            if (cookies == null || cookies.isEmpty())
                return;
            else
               Logger2.d(LOGTAG, "url:%s, set cookie:%s", url, String.valueOf(cookies.size()));

            cookieJar.saveFromResponse(url, cookies);
        }
    }
}
