package com.valdanor.pinduoduo.glide.monitor;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.util.LoadSourceClassifier;
import com.valdanor.pinduoduo.glide.util.TitanConfigHelper;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.bumptech.glide.load.model.b_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one b_2 options object and turns it into three report maps: string tags, string fields and
 * long metrics. Each getter builds a new map on every call, so callers get fresh copies.
 */
public class ImageMonitorParams {
    private final b_2 businessOptions;
    private int screenWidthPixels;
    private String result;
    private static final String VALUE_EMPTY = "empty";

    public ImageMonitorParams(b_2 businessOptions) {
        this.businessOptions = businessOptions;
    }

    /**
     * Every duration reported in getLongMap, from a_beginInterval through total, must be
     * non-negative. A single negative value marks the whole record invalid. F is checked even
     * though it is reported only when E > 1.
     */
    public boolean checkValid() {
        return businessOptions.F >= 0 &&
                businessOptions.am >= 0 &&
                businessOptions.an >= 0 &&
                businessOptions.ao >= 0 &&
                businessOptions.as >= 0 &&
                businessOptions.at >= 0 &&
                businessOptions.aw >= 0 &&
                businessOptions.ax >= 0 &&
                businessOptions.aT >= 0 &&
                businessOptions.aV >= 0 &&
                businessOptions.aq >= 0 &&
                businessOptions.ar >= 0 &&
                businessOptions.ap >= 0 &&
                businessOptions.aY >= 0 &&
                businessOptions.aZ >= 0 &&
                businessOptions.ba >= 0 &&
                businessOptions.bb >= 0;
    }

    /**
     * A null result is allowed here; getResult reports it as "empty".
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Left at 0 (never set), this turns off the screen-width check in
     * isReachScreenWidthLimitTimes.
     */
    public void setScreenWidthPixels(int screenWidthPixels) {
        this.screenWidthPixels = screenWidthPixels;
    }

    private String getRequestUrl() {
        return businessOptions.aD;
    }

    private String getResourceType() {
        return businessOptions.ab != null ? businessOptions.ab : VALUE_EMPTY;
    }

    /**
     * Prefers aS when it is positive, otherwise falls back to Z. For example, aS = 0 and Z = 20480
     * reports 20480.
     */
    private long getResourceSize() {
        return businessOptions.aS > 0 ? businessOptions.aS : businessOptions.Z;
    }

    /**
     * The zero checks stop a divide-by-zero ArithmeticException. The division truncates: N = 2159
     * on a 1080 screen gives 1, while N = 2160 gives 2. When v is false this always returns false.
     */
    private boolean isReachScreenWidthLimitTimes() {
        if (screenWidthPixels == 0 || businessOptions.N == 0) {
            return false;
        }
        if (!businessOptions.v) {
            return false;
        }
        final int times = businessOptions.N / screenWidthPixels;
        return times >= GlideOptimizeParams.getInstance().getScreenWidthTimes();
    }

    /**
     * Same rule, measured against J. For example, N = 900 and J = 300 gives 3; N = 899 gives 2.
     */
    private boolean isReachViewWidthLimitTimes() {
        if (businessOptions.N == 0 || businessOptions.J == 0) {
            return false;
        }
        if (!businessOptions.v) {
            return false;
        }
        final int times = businessOptions.N / businessOptions.J;
        return times >= GlideOptimizeParams.getInstance().getViewWidthTimes();
    }

    private String getImageFormat() {
        return businessOptions.ad != null ? businessOptions.ad : VALUE_EMPTY;
    }

    private String getBusinessDiskCacheStrategy() {
        return businessOptions.ag != null ? businessOptions.ag.getTypeName() : VALUE_EMPTY;
    }

    private String getRealDiskCacheStrategy() {
        return businessOptions.ah != null ? businessOptions.ah.getTypeName() : VALUE_EMPTY;
    }

    public String getResult() {
        return result == null ? VALUE_EMPTY : result;
    }

    private String downloadOnlyDesc() {
        return businessOptions.l ? "true" : "false";
    }

    /**
     * Buckets loadId as [0, 150) "launch" and [150, 300) "close_launch". Negative values and 300
     * or more fall to "normal". For example, 149 gives "launch" and 150 gives "close_launch".
     */
    private String stageDesc() {
        final long loadId = businessOptions.e;
        if (loadId >= 0 && loadId < 150) {
            return "launch";
        }
        if (loadId >= 150 && loadId < 300) {
            return "close_launch";
        }
        return "normal";
    }

    private String getRequestBeginTimes() {
        return businessOptions.E + "";
    }

    public Map<String, String> getTagsMap() {
        Map<String, String> tags = new HashMap<>(8);
        SafeCollections.put(tags, "sourceType", LoadSourceClassifier.classifyLoadSource(businessOptions.ab));
        SafeCollections.put(tags, "imageFormat", getImageFormat());
        SafeCollections.put(tags, "result", getResult());
        // The domain tag is added only when v is true. Otherwise the key is absent, not "empty".
        if (businessOptions.v) {
            SafeCollections.put(tags, "domain", UrlUtil.getDomain(businessOptions.A));
        }
        SafeCollections.put(tags, "a_diskCacheType", getBusinessDiskCacheStrategy());
        SafeCollections.put(tags, "a_realDiskCacheType", getRealDiskCacheStrategy());
        SafeCollections.put(tags, "a_downloadOnly", downloadOnlyDesc());
        // 给加载进程打标
        SafeCollections.put(tags, "a_process", TitanConfigHelper.getCdnConfig());
        // 给加载阶段打标
        SafeCollections.put(tags, "a_stage", stageDesc());
        SafeCollections.put(tags, "a_beginTimes", getRequestBeginTimes());
        return tags;
    }

    /**
     * Most keys are added only when their value is non-null or non-empty, so readers must treat a
     * missing key as "no value". rewriteUrl, a_relationCacheUrl, a_cdnCacheStatus, h3Url and
     * loadThumbnailResult are put without any check.
     */
    public Map<String, String> getStrMap() {
        Map<String, String> strMap = new HashMap<>(16);
        if (businessOptions.A != null) {
            SafeCollections.put(strMap, "originUrl", businessOptions.A);
        }
        SafeCollections.put(strMap, "rewriteUrl", businessOptions.B);
        // a_dnsParseType is written only together with requestUrl, so it never appears without
        // one.
        if (businessOptions.aD != null) {
            SafeCollections.put(strMap, "requestUrl", businessOptions.aD);
            SafeCollections.put(strMap, "a_dnsParseType", businessOptions.aG);
        }
        if (!TextUtils.isEmpty(businessOptions.ak)) {
            SafeCollections.put(strMap, "transformId", businessOptions.ak);
        }
        if (!TextUtils.isEmpty(businessOptions.aI)) {
            SafeCollections.put(strMap, "protocol", businessOptions.aI);
        }
        if (businessOptions.r != null) {
            SafeCollections.put(strMap, "pageSN", businessOptions.r);
        }
        if(!TextUtils.isEmpty(businessOptions.c())) {
            SafeCollections.put(strMap, "a_bizInfo", businessOptions.c());
        }

        SafeCollections.put(strMap, "a_resourceType", getResourceType());
        // When MonitorState is off the key is left out entirely rather than set to "false".
        if (MonitorState.isEnabled()) {
            SafeCollections.put(strMap, "a_isPNetBad", "true");
        }
        SafeCollections.put(strMap, "a_isReloadDecode", String.valueOf(businessOptions.h));
        SafeCollections.put(strMap, "a_reloadDecodeResult", String.valueOf(businessOptions.i));

        SafeCollections.put(strMap, "a_asyncWriteSource", String.valueOf(businessOptions.aU));
        SafeCollections.put(strMap, "a_asyncWriteResult", String.valueOf(businessOptions.aW));
        SafeCollections.put(strMap, "a_isSupportLocal", String.valueOf(businessOptions.bt));
        if (businessOptions.bu != null) {
            SafeCollections.put(strMap, "a_fallbackException", businessOptions.bu.toString());
        }

        if (!TextUtils.isEmpty(businessOptions.az)) {
            SafeCollections.put(strMap, "a_netLibrary", businessOptions.az);
        }
        if (!TextUtils.isEmpty(businessOptions.aA)) {
            SafeCollections.put(strMap, "a_netLibraryReason", businessOptions.aA);
        }
        if (!TextUtils.isEmpty(businessOptions.aH)) {
            SafeCollections.put(strMap, "a_dnsIps", businessOptions.aH);
        }
        SafeCollections.put(strMap, "reuseConn", String.valueOf(businessOptions.aO));
        if (!TextUtils.isEmpty(businessOptions.aB)) {
            SafeCollections.put(strMap, "a_allUsedDomains", businessOptions.aB);
        }
        if (!TextUtils.isEmpty(businessOptions.aC)) {
            SafeCollections.put(strMap, "a_cdnMonitorCodes", businessOptions.aC);
        }
        if (!TextUtils.isEmpty(businessOptions.aF)) {
            SafeCollections.put(strMap, "a_remoteIp", businessOptions.aF);
        }
        if (!TextUtils.isEmpty(businessOptions.aJ)) {
            SafeCollections.put(strMap, "a_connectE", businessOptions.aJ);
        }
        if (!TextUtils.isEmpty(businessOptions.aK)) {
            SafeCollections.put(strMap, "a_callE", businessOptions.aK);
        }
        // a_pdicFailedUrl repeats B (the same value as rewriteUrl). It shares the ai gate with
        // a_pdicFailedCode in getLongMap, so the two always appear together.
        if (!TextUtils.isEmpty(businessOptions.ai)) {
            SafeCollections.put(strMap, "a_pdicFailedM", businessOptions.ai);
            SafeCollections.put(strMap, "a_pdicFailedUrl", businessOptions.B);
        }
        if (!TextUtils.isEmpty(businessOptions.bc)) {
            SafeCollections.put(strMap, "a_finallyFailedE", businessOptions.bc);
        }
        if (businessOptions.c != null) {
            SafeCollections.put(strMap, "a_businessType", businessOptions.c);
        }
        // Building the map calls ImageBusiness.loadLibrary whenever the preload flag is on, and
        // toString does the same.
        if (GlideAbConfig.getInstance().isPreloadEnabled()) {
            SafeCollections.put(strMap, "a_isUseGifLib", String.valueOf(ImageBusiness.loadLibrary(NewBaseApplication.getContext(), "giflib")));
        }
        SafeCollections.put(strMap, "a_abRelationCache", String.valueOf(GlideAbConfig.getInstance().isUseRelationCache()));
        SafeCollections.put(strMap, "a_tryRelationCache", String.valueOf(businessOptions.br));
        SafeCollections.put(strMap, "a_hitRelationCache", String.valueOf(businessOptions.bs));
        SafeCollections.put(strMap, "a_relationCacheUrl", businessOptions.bq);

        SafeCollections.put(strMap, "a_ipStack", String.valueOf(businessOptions.bj));
        SafeCollections.put(strMap, "a_cdnCacheStatus", businessOptions.av);
        SafeCollections.put(strMap, "h3Url", businessOptions.bv);

        SafeCollections.put(strMap, "loadThumbnailResult", businessOptions.bk);

        return strMap;
    }

    /**
     * checkValid covers the same duration fields that are put here, so run it before trusting
     * them.
     */
    public Map<String, Long> getLongMap() {
        Map<String, Long> longMap = new HashMap<>(64);
        SafeCollections.put(longMap, "a_requestBeginTimes", (long) businessOptions.E);
        // An interval between begins exists only when there was more than one begin. With E of 0
        // or 1 the key is omitted.
        if (businessOptions.E > 1) {
            SafeCollections.put(longMap, "a_beginInterval", businessOptions.F);
        }
        SafeCollections.put(longMap, "a_startLoadToBegin", businessOptions.am);
        SafeCollections.put(longMap, "a_beginToSizeReady", businessOptions.an);
        SafeCollections.put(longMap, "a_submitToDecodeFromCache", businessOptions.ao);
        SafeCollections.put(longMap, "a_decodeFromCacheToOnLoadFailed", businessOptions.as);
        SafeCollections.put(longMap, "a_submitToDecodeFromSource", businessOptions.at);
        SafeCollections.put(longMap, "a_loadData", businessOptions.aw);
        SafeCollections.put(longMap, "a_cdnCost", (long) businessOptions.aE);
        SafeCollections.put(longMap, "a_findComponent", businessOptions.ax);
        SafeCollections.put(longMap, "a_writeSource", businessOptions.aT);
        SafeCollections.put(longMap, "a_writeResult", businessOptions.aV);
        SafeCollections.put(longMap, "a_diskFirstOpen", businessOptions.aq);
        SafeCollections.put(longMap, "a_diskGet", businessOptions.ar);
        SafeCollections.put(longMap, "loadId", businessOptions.e);
        SafeCollections.put(longMap, "diskIo", businessOptions.ap);
        SafeCollections.put(longMap, "decode", businessOptions.aY);
        SafeCollections.put(longMap, "transform", businessOptions.aZ);
        SafeCollections.put(longMap, "threadSwitch", businessOptions.ba);
        SafeCollections.put(longMap, "total", businessOptions.bb);
        // Network timings go in only when aD is a non-empty URL. Otherwise these keys are absent
        // rather than zero.
        if (!TextUtils.isEmpty(getRequestUrl())) {
            SafeCollections.put(longMap, "dns", (long) businessOptions.aL);
            SafeCollections.put(longMap, "connect", (long) businessOptions.aM);
            SafeCollections.put(longMap, "tlsConnect", (long) businessOptions.aN);
            SafeCollections.put(longMap, "latency", (long) businessOptions.aP);
            SafeCollections.put(longMap, "receive", (long) businessOptions.aQ);
            SafeCollections.put(longMap, "a_responseCode", (long) businessOptions.aR);
            SafeCollections.put(longMap, "a_netTimes", (long) businessOptions.ay);
            SafeCollections.put(longMap, "request_dispatch", (long) businessOptions.au);
        }
        if (businessOptions.ae >= 1) {
            SafeCollections.put(longMap, "frameCount", (long) businessOptions.ae);
        }
        SafeCollections.put(longMap, "resourceSize", getResourceSize());
        SafeCollections.put(longMap, "originWidth", (long) businessOptions.Q);
        SafeCollections.put(longMap, "originHeight", (long) businessOptions.R);
        // The two quality values are reported only as a pair, and only when they differ.
        if (businessOptions.t != businessOptions.u) {
            SafeCollections.put(longMap, "oldQuality", (long) businessOptions.t);
            SafeCollections.put(longMap, "expQuality", (long) businessOptions.u);
        }

        if (!TextUtils.isEmpty(businessOptions.ai)) {
            SafeCollections.put(longMap, "a_pdicFailedCode", (long) businessOptions.aj);
        }
        if (businessOptions.b > 0) {
            SafeCollections.put(longMap, "a_bizId", businessOptions.b);
        }
        SafeCollections.put(longMap, "a_cacheKeyWidth", (long) businessOptions.H);
        SafeCollections.put(longMap, "a_cacheKeyHeight", (long) businessOptions.I);
        SafeCollections.put(longMap, "a_sampleSize", (long) businessOptions.T);
        SafeCollections.put(longMap, "a_decodeWidth", (long) businessOptions.L);
        SafeCollections.put(longMap, "a_decodeHeight", (long) businessOptions.M);
        SafeCollections.put(longMap, "a_displayWidth", (long) businessOptions.N);
        SafeCollections.put(longMap, "a_displayHeight", (long) businessOptions.O);
        SafeCollections.put(longMap, "a_viewWidth", (long) businessOptions.J);
        SafeCollections.put(longMap, "a_viewHeight", (long) businessOptions.K);
        // This reports the configured threshold, not the computed ratio. For example, a ratio of 3
        // with a threshold of 2 reports 2.
        if (isReachScreenWidthLimitTimes()) {
            SafeCollections.put(longMap, "a_screenWidthTimes", (long) GlideOptimizeParams.getInstance().getScreenWidthTimes());
        }
        if (isReachViewWidthLimitTimes()) {
            SafeCollections.put(longMap, "a_viewWidthTimes", (long) GlideOptimizeParams.getInstance().getViewWidthTimes());
        }
        if (businessOptions.bd >= 1) {
            SafeCollections.put(longMap, "a_onExceptionTimes", (long) businessOptions.bd);
        }
        return longMap;
    }

    public b_2 getBusinessOptions() {
        return businessOptions;
    }

    /**
     * Rebuilds all three maps on every call.
     */
    @Override
    public String toString() {
        return "ImageMonitorParams tagsMap:" + getTagsMap().toString() + ", strMap:" + getStrMap().toString() + ", longMap:" + getLongMap().toString();
    }
}
