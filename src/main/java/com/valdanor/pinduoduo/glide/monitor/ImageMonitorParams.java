/*
 * Turns one wrapped ImageLoadRecord into the three maps an image-load monitor report needs: string
 * tags, string fields and long metrics. The record is set once in the constructor. Callers may
 * then supply the screen width and a result string before reading the maps. Each getter reads the
 * record's fields directly, applies null and zero fallbacks, and leaves out keys whose source is
 * empty or not meaningful for this load. The width-ratio checks and the stage label are worked out
 * from the record on each call, so nothing is cached between calls.
 */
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
import com.bumptech.glide.load.model.ImageLoadRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one ImageLoadRecord options object and turns it into three report maps: string tags, string fields and
 * long metrics. Each getter builds a new map on every call, so callers get fresh copies.
 */
public class ImageMonitorParams {
    private final ImageLoadRecord businessOptions;
    /**
     * Zero until setScreenWidthPixels is called, and zero turns off the screen-width ratio check.
     */
    private int screenWidthPixels;
    /**
     * Null until setResult is called; getResult reports null as VALUE_EMPTY.
     */
    private String result;
    /**
     * Placeholder reported when a string or enum source is null, so tag values are never null from
     * these helpers.
     */
    private static final String VALUE_EMPTY = "empty";

    public ImageMonitorParams(ImageLoadRecord businessOptions) {
        this.businessOptions = businessOptions;
    }

    /**
     * True only when all 18 listed stage timings are zero or more; one negative timing makes the
     * whole record invalid. Network timings, loadId and sizes are not checked here.
     */
    public boolean checkValid() {
        return businessOptions.seqTime >= 0 &&
                businessOptions.sLToBegin >= 0 &&
                businessOptions.bToSReady >= 0 &&
                businessOptions.stdc >= 0 &&
                businessOptions.dCToLFailed >= 0 &&
                businessOptions.stds >= 0 &&
                businessOptions.loadData >= 0 &&
                businessOptions.cdnCost >= 0 &&
                businessOptions.fComponent >= 0 &&
                businessOptions.wSource >= 0 &&
                businessOptions.wResult >= 0 &&
                businessOptions.dFOpen >= 0 &&
                businessOptions.diskGet >= 0 &&
                businessOptions.disk >= 0 &&
                businessOptions.decode >= 0 &&
                businessOptions.transform >= 0 &&
                businessOptions.ts >= 0 &&
                businessOptions.total >= 0;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setScreenWidthPixels(int screenWidthPixels) {
        this.screenWidthPixels = screenWidthPixels;
    }

    private String getRequestUrl() {
        return businessOptions.reqPath;
    }

    private String getResourceType() {
        return businessOptions.resource != null ? businessOptions.resource : VALUE_EMPTY;
    }

    /**
     * Uses cFSize whenever resourceSize is zero or negative; e.g. resourceSize 0 and cFSize 2048
     * gives 2048.
     */
    private long getResourceSize() {
        return businessOptions.resourceSize > 0 ? businessOptions.resourceSize : businessOptions.cFSize;
    }

    private boolean isReachScreenWidthLimitTimes() {
        // Both widths must be nonzero, because the integer division below would throw
        // ArithmeticException on a zero divisor.
        if (screenWidthPixels == 0 || businessOptions.dWidth == 0) {
            return false;
        }
        if (!businessOptions.allowRewrite) {
            return false;
        }
        // Integer division truncates: dWidth 2500 with a 1080-pixel screen gives 2, which is then
        // compared against the configured threshold.
        final int times = businessOptions.dWidth / screenWidthPixels;
        return times >= GlideOptimizeParams.getInstance().getScreenWidthTimes();
    }

    private boolean isReachViewWidthLimitTimes() {
        // The zero check on vWidth guards the division below; a zero dWidth would give a ratio of
        // 0 anyway.
        if (businessOptions.dWidth == 0 || businessOptions.vWidth == 0) {
            return false;
        }
        if (!businessOptions.allowRewrite) {
            return false;
        }
        // Truncating ratio of display width to view width; e.g. 900 / 300 gives 3, which passes a
        // threshold of 3 or less.
        final int times = businessOptions.dWidth / businessOptions.vWidth;
        return times >= GlideOptimizeParams.getInstance().getViewWidthTimes();
    }

    private String getImageFormat() {
        return businessOptions.iFormat != null ? businessOptions.iFormat : VALUE_EMPTY;
    }

    private String getBusinessDiskCacheStrategy() {
        return businessOptions.bDCStrategy != null ? businessOptions.bDCStrategy.name() : VALUE_EMPTY;
    }

    private String getRealDiskCacheStrategy() {
        return businessOptions.rDCStrategy != null ? businessOptions.rDCStrategy.name() : VALUE_EMPTY;
    }

    public String getResult() {
        return result == null ? VALUE_EMPTY : result;
    }

    private String downloadOnlyDesc() {
        return businessOptions.dOnly ? "true" : "false";
    }

    /**
     * Buckets loadId into half-open ranges: [0,150) is launch, [150,300) is close_launch, and
     * everything else, including negative ids, is normal. For example, loadId 200 gives
     * close_launch.
     */
    private String stageDesc() {
        final long loadId = businessOptions.loadId;
        if (loadId >= 0 && loadId < 150) {
            return "launch";
        }
        if (loadId >= 150 && loadId < 300) {
            return "close_launch";
        }
        return "normal";
    }

    private String getRequestBeginTimes() {
        // String concatenation turns the numeric count into its decimal text, so it can go into
        // the all-string tag map.
        return businessOptions.beginTimes + "";
    }

    /**
     * Builds the low-cardinality string tags. Each value comes from a helper that falls back to
     * VALUE_EMPTY, except the source-type, domain and process entries, which come from other
     * classes.
     */
    public Map<String, String> getTagsMap() {
        Map<String, String> tags = new HashMap<>(8);
        SafeCollections.put(tags, "sourceType", LoadSourceClassifier.classifyLoadSource(businessOptions.resource));
        SafeCollections.put(tags, "imageFormat", getImageFormat());
        SafeCollections.put(tags, "result", getResult());
        // The domain tag is added only for loads that allow URL rewriting; otherwise the key is
        // absent.
        if (businessOptions.allowRewrite) {
            SafeCollections.put(tags, "domain", UrlUtil.getDomain(businessOptions.originUrl));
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
     * Builds the free-text fields. Most optional keys are added only when their source is non-null
     * or non-empty, so a missing key means there is no data rather than an empty string. Several
     * keys are put without a check, so their values may be null.
     */
    public Map<String, String> getStrMap() {
        Map<String, String> strMap = new HashMap<>(16);
        if (businessOptions.originUrl != null) {
            SafeCollections.put(strMap, "originUrl", businessOptions.originUrl);
        }
        SafeCollections.put(strMap, "rewriteUrl", businessOptions.rewriteUrl);
        // The DNS parse type is reported only together with the request URL, i.e. only when a
        // request path exists.
        if (businessOptions.reqPath != null) {
            SafeCollections.put(strMap, "requestUrl", businessOptions.reqPath);
            SafeCollections.put(strMap, "a_dnsParseType", businessOptions.dPType);
        }
        if (!TextUtils.isEmpty(businessOptions.tId)) {
            SafeCollections.put(strMap, "transformId", businessOptions.tId);
        }
        if (!TextUtils.isEmpty(businessOptions.reqProto)) {
            SafeCollections.put(strMap, "protocol", businessOptions.reqProto);
        }
        if (businessOptions.pageSN != null) {
            SafeCollections.put(strMap, "pageSN", businessOptions.pageSN);
        }
        if(!TextUtils.isEmpty(businessOptions.getTag())) {
            SafeCollections.put(strMap, "a_bizInfo", businessOptions.getTag());
        }

        SafeCollections.put(strMap, "a_resourceType", getResourceType());
        // The key is written only while MonitorState is enabled; it is never written as "false".
        if (MonitorState.isEnabled()) {
            SafeCollections.put(strMap, "a_isPNetBad", "true");
        }
        SafeCollections.put(strMap, "a_isReloadDecode", String.valueOf(businessOptions.isRLAndDecode));
        SafeCollections.put(strMap, "a_reloadDecodeResult", String.valueOf(businessOptions.rLAndDResult));

        SafeCollections.put(strMap, "a_asyncWriteSource", String.valueOf(businessOptions.aWSource));
        SafeCollections.put(strMap, "a_asyncWriteResult", String.valueOf(businessOptions.aWResult));
        SafeCollections.put(strMap, "a_isSupportLocal", String.valueOf(businessOptions.supportLocalWatermark));
        if (businessOptions.loadException != null) {
            SafeCollections.put(strMap, "a_fallbackException", businessOptions.loadException.toString());
        }

        if (!TextUtils.isEmpty(businessOptions.netStage)) {
            SafeCollections.put(strMap, "a_netLibrary", businessOptions.netStage);
        }
        if (!TextUtils.isEmpty(businessOptions.netLR)) {
            SafeCollections.put(strMap, "a_netLibraryReason", businessOptions.netLR);
        }
        if (!TextUtils.isEmpty(businessOptions.dnsIps)) {
            SafeCollections.put(strMap, "a_dnsIps", businessOptions.dnsIps);
        }
        SafeCollections.put(strMap, "reuseConn", String.valueOf(businessOptions.reuseConn));
        if (!TextUtils.isEmpty(businessOptions.aUDomains)) {
            SafeCollections.put(strMap, "a_allUsedDomains", businessOptions.aUDomains);
        }
        if (!TextUtils.isEmpty(businessOptions.cMCodes)) {
            SafeCollections.put(strMap, "a_cdnMonitorCodes", businessOptions.cMCodes);
        }
        if (!TextUtils.isEmpty(businessOptions.cdnIp)) {
            SafeCollections.put(strMap, "a_remoteIp", businessOptions.cdnIp);
        }
        if (!TextUtils.isEmpty(businessOptions.connectException)) {
            SafeCollections.put(strMap, "a_connectE", businessOptions.connectException);
        }
        if (!TextUtils.isEmpty(businessOptions.callException)) {
            SafeCollections.put(strMap, "a_callE", businessOptions.callException);
        }
        // The rewritten URL is repeated under a failure key only when a failure message exists, so
        // both keys appear together or not at all.
        if (!TextUtils.isEmpty(businessOptions.pdicFailedMsg)) {
            SafeCollections.put(strMap, "a_pdicFailedM", businessOptions.pdicFailedMsg);
            SafeCollections.put(strMap, "a_pdicFailedUrl", businessOptions.rewriteUrl);
        }
        if (!TextUtils.isEmpty(businessOptions.errorDetail)) {
            SafeCollections.put(strMap, "a_finallyFailedE", businessOptions.errorDetail);
        }
        if (businessOptions.businessType != null) {
            SafeCollections.put(strMap, "a_businessType", businessOptions.businessType);
        }
        // When the AB preload flag is on, ImageBusiness.loadLibrary is called on every getStrMap
        // call and its result is recorded as text.
        if (GlideAbConfig.getInstance().isPreloadEnabled()) {
            SafeCollections.put(strMap, "a_isUseGifLib", String.valueOf(ImageBusiness.loadLibrary(NewBaseApplication.getContext(), "giflib")));
        }
        SafeCollections.put(strMap, "a_abRelationCache", String.valueOf(GlideAbConfig.getInstance().isUseRelationCache()));
        SafeCollections.put(strMap, "a_tryRelationCache", String.valueOf(businessOptions.tryRelationCache));
        SafeCollections.put(strMap, "a_hitRelationCache", String.valueOf(businessOptions.hitRelationCache));
        SafeCollections.put(strMap, "a_relationCacheUrl", businessOptions.relationCacheUrl);

        SafeCollections.put(strMap, "a_ipStack", String.valueOf(businessOptions.ipStack));
        SafeCollections.put(strMap, "a_cdnCacheStatus", businessOptions.cdnCacheStatus);
        SafeCollections.put(strMap, "h3Url", businessOptions.h3Url);

        SafeCollections.put(strMap, "loadThumbnailResult", businessOptions.thumbnailResult);

        return strMap;
    }

    /**
     * Builds the numeric metrics. Timings are copied as-is, and int fields are widened to long so
     * they fit the single value type. Conditional keys are left out when their value would carry
     * no information.
     */
    public Map<String, Long> getLongMap() {
        Map<String, Long> longMap = new HashMap<>(64);
        SafeCollections.put(longMap, "a_requestBeginTimes", (long) businessOptions.beginTimes);
        // The interval since the previous begin is only meaningful from the second begin on, so it
        // is skipped when beginTimes is 0 or 1.
        if (businessOptions.beginTimes > 1) {
            SafeCollections.put(longMap, "a_beginInterval", businessOptions.seqTime);
        }
        SafeCollections.put(longMap, "a_startLoadToBegin", businessOptions.sLToBegin);
        SafeCollections.put(longMap, "a_beginToSizeReady", businessOptions.bToSReady);
        SafeCollections.put(longMap, "a_submitToDecodeFromCache", businessOptions.stdc);
        SafeCollections.put(longMap, "a_decodeFromCacheToOnLoadFailed", businessOptions.dCToLFailed);
        SafeCollections.put(longMap, "a_submitToDecodeFromSource", businessOptions.stds);
        SafeCollections.put(longMap, "a_loadData", businessOptions.loadData);
        SafeCollections.put(longMap, "a_cdnCost", businessOptions.cdnCost);
        SafeCollections.put(longMap, "a_findComponent", businessOptions.fComponent);
        SafeCollections.put(longMap, "a_writeSource", businessOptions.wSource);
        SafeCollections.put(longMap, "a_writeResult", businessOptions.wResult);
        SafeCollections.put(longMap, "a_diskFirstOpen", businessOptions.dFOpen);
        SafeCollections.put(longMap, "a_diskGet", businessOptions.diskGet);
        SafeCollections.put(longMap, "loadId", businessOptions.loadId);
        SafeCollections.put(longMap, "diskIo", businessOptions.disk);
        SafeCollections.put(longMap, "decode", businessOptions.decode);
        SafeCollections.put(longMap, "transform", businessOptions.transform);
        SafeCollections.put(longMap, "threadSwitch", businessOptions.ts);
        SafeCollections.put(longMap, "total", businessOptions.total);
        // Network timings and the response code are reported only for loads with a non-empty
        // request path, so local or cache-only loads carry no network keys.
        if (!TextUtils.isEmpty(getRequestUrl())) {
            SafeCollections.put(longMap, "dns", businessOptions.dns);
            SafeCollections.put(longMap, "connect", businessOptions.connect);
            SafeCollections.put(longMap, "tlsConnect", businessOptions.tlsConnect);
            SafeCollections.put(longMap, "latency", businessOptions.latency);
            SafeCollections.put(longMap, "receive", businessOptions.receive);
            SafeCollections.put(longMap, "a_responseCode", (long) businessOptions.responseCode);
            SafeCollections.put(longMap, "a_netTimes", (long) businessOptions.netTimes);
            SafeCollections.put(longMap, "request_dispatch", businessOptions.requestDispatch);
        }
        if (businessOptions.fCount >= 1) {
            SafeCollections.put(longMap, "frameCount", (long) businessOptions.fCount);
        }
        SafeCollections.put(longMap, "resourceSize", getResourceSize());
        SafeCollections.put(longMap, "originWidth", (long) businessOptions.oWidth);
        SafeCollections.put(longMap, "originHeight", (long) businessOptions.oHeight);
        // Both quality values are reported only when they differ; e.g. 75 and 75 adds neither key,
        // while 75 and 60 adds both.
        if (businessOptions.oldQuality != businessOptions.expQuality) {
            SafeCollections.put(longMap, "oldQuality", (long) businessOptions.oldQuality);
            SafeCollections.put(longMap, "expQuality", (long) businessOptions.expQuality);
        }

        if (!TextUtils.isEmpty(businessOptions.pdicFailedMsg)) {
            SafeCollections.put(longMap, "a_pdicFailedCode", (long) businessOptions.pdicFailedCode);
        }
        if (businessOptions.bizId > 0) {
            SafeCollections.put(longMap, "a_bizId", businessOptions.bizId);
        }
        SafeCollections.put(longMap, "a_cacheKeyWidth", (long) businessOptions.outWidth);
        SafeCollections.put(longMap, "a_cacheKeyHeight", (long) businessOptions.outHeight);
        SafeCollections.put(longMap, "a_sampleSize", (long) businessOptions.sSize);
        SafeCollections.put(longMap, "a_decodeWidth", (long) businessOptions.decodeWidth);
        SafeCollections.put(longMap, "a_decodeHeight", (long) businessOptions.decodeHeight);
        SafeCollections.put(longMap, "a_displayWidth", (long) businessOptions.dWidth);
        SafeCollections.put(longMap, "a_displayHeight", (long) businessOptions.dHeight);
        SafeCollections.put(longMap, "a_viewWidth", (long) businessOptions.vWidth);
        SafeCollections.put(longMap, "a_viewHeight", (long) businessOptions.vHeight);
        // The metric records the configured threshold that was reached, not the actual ratio; e.g.
        // a ratio of 3 against a threshold of 2 still reports 2.
        if (isReachScreenWidthLimitTimes()) {
            SafeCollections.put(longMap, "a_screenWidthTimes", (long) GlideOptimizeParams.getInstance().getScreenWidthTimes());
        }
        if (isReachViewWidthLimitTimes()) {
            SafeCollections.put(longMap, "a_viewWidthTimes", (long) GlideOptimizeParams.getInstance().getViewWidthTimes());
        }
        if (businessOptions.onETBReady >= 1) {
            SafeCollections.put(longMap, "a_onExceptionTimes", (long) businessOptions.onETBReady);
        }
        return longMap;
    }

    /**
     * Returns the wrapped record itself, so changes made through it show up in later map builds.
     */
    public ImageLoadRecord getBusinessOptions() {
        return businessOptions;
    }

    @Override
    public String toString() {
        return "ImageMonitorParams tagsMap:" + getTagsMap().toString() + ", strMap:" + getStrMap().toString() + ", longMap:" + getLongMap().toString();
    }
}
