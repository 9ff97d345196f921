/*
 * Gson-mapped image tuning values, held as one shared object that other code reads through
 * getInstance. A missing JSON key leaves a number at 0 and a string or list at null, so most
 * getters substitute a built-in default whenever the parsed value is not above zero or is empty.
 * The shared object lives in the ParamsHolder enum, starts with every value at its default, and is
 * replaced wholesale by init once parsed config is available. The two frame-interval getters and
 * getSpecialTransFormIds return the raw values without a fallback.
 */
package com.valdanor.pinduoduo.glide.config.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class GlideOptimizeParams {

    /**
     * 异步超时配置
     */
    @SerializedName("async_timeout")
    private int asyncTimeoutValue;

    /**
     * Rule shared by the int and double getters below, apart from the frame-interval ones. For
     * example, an absent key gives 0, which returns 3; -1 also returns 3; and 8 is returned
     * unchanged.
     */
    public int getAsyncTimeoutValue() {
        return asyncTimeoutValue > 0 ? asyncTimeoutValue : 3;
    }

    /**
     * 并发请求图片配置
     */
    @SerializedName("parallel_request_count")
    private int parallelRequestCount;

    public int getParallelRequestCount() {
        return parallelRequestCount > 0 ? parallelRequestCount : 3;
    }

    /**
     * 图片最大宽度配置
     */
    @SerializedName("max_image_width")
    private int maxImageWidth;

    public int getMaxImageWidth() {
        return maxImageWidth > 0 ? maxImageWidth : 3000;
    }

    /**
     * pdic中图宽度配置
     */
    @SerializedName("pdic_middle_width")
    private int pdicMiddleImageWidth;

    public int getPdicMiddleImageWidth() {
        return pdicMiddleImageWidth > 0 ? pdicMiddleImageWidth : 1600;
    }

    /**
     * 大图告警分辨率
     */
    @SerializedName("large_image_monitor_width")
    private int largeImageMonitorWidth;

    public int getLargeImageMonitorWidth() {
        return largeImageMonitorWidth > 0 ? largeImageMonitorWidth : 3000;
    }

    /**
     * 磁盘缓存队列数量配置
     */
    @SerializedName("disk_cache_find_queue_size")
    private int diskCacheFindQueueSize;

    public int getDiskCacheFindQueueSize() {
        return diskCacheFindQueueSize > 0 ? diskCacheFindQueueSize : 30;
    }

    /**
     * 源头服务队列数量配置
     */
    @SerializedName("source_service_queue_size")
    private int sourceServiceQueueSize;

    public int getSourceServiceQueueSize() {
        return sourceServiceQueueSize > 0 ? sourceServiceQueueSize : 15;
    }

    /**
     * 非法链接配置
     */
    @SerializedName("illegal_url_list")
    private List<String> illegalUrls;

    /**
     * Exact match through List.contains, so a URL that differs only in its query string or letter
     * case does not match; with no list, every URL gives false.
     */
    public boolean isIllegalUrls(String url) {
        return illegalUrls != null && illegalUrls.contains(url);
    }

    /**
     * 支持的特殊transform
     **/
    @SerializedName("special_transform_ids")
    private List<String> specialTransFormIds;

    /**
     * Returned as parsed, with no default; null when the key is absent.
     */
    public List<String> getSpecialTransFormIds() {
        return specialTransFormIds;
    }

    /**
     * 组件资源类型过滤,默认 jpg、jpeg、png、gif、webp
     **/
    @SerializedName("component_resource_type")
    private String componentResourceType;

    public String getComponentResourceType() {
        // Both null and an empty string fall back to the five-type list; any non-empty value, even
        // one made only of spaces, replaces it.
        return TextUtils.isEmpty(componentResourceType) ? "jpg,jpeg,png,gif,webp" : componentResourceType;
    }

    /**
     * 本地DNS超时时间配置
     */
    @SerializedName("local_dns_timeout")
    private int localDnsTimeout;

    public int getLocalDnsTimeout() {
        return localDnsTimeout > 0 ? localDnsTimeout : 2000;
    }

    /**
     * HTTP_DNS超时时间配置
     */
    @SerializedName("http_dns_timeout")
    private int httpDnsTimeout;

    public int getHttpDnsTimeout() {
        return httpDnsTimeout > 0 ? httpDnsTimeout : 2000;
    }

    /**
     * pnet超时时间配置
     */
    @SerializedName("pnet_timeout")
    private int pNetTimeout;

    public int getPNetTimeout() {
        return pNetTimeout > 0 ? pNetTimeout : 10000;
    }

    /**
     * pnetDNS的ip数配置
     */
    @SerializedName("pnet_dns_ip_count")
    private int pNetDnsIpCount;

    public int getPNetDnsIpCount() {
        return pNetDnsIpCount > 0 ? pNetDnsIpCount : 2;
    }

    /**
     * pnet连续失败次数配置
     */
    @SerializedName("pnet_continuous_failed_times")
    private int pNetContinuousFailedTimes;

    public int getPNetContinuousFailedTimes() {
        return pNetContinuousFailedTimes > 0 ? pNetContinuousFailedTimes : 5;
    }

    /**
     * 屏宽占比配置
     */
    @SerializedName("screen_width_times")
    private int screenWidthTimes;

    public int getScreenWidthTimes() {
        return screenWidthTimes > 0 ? screenWidthTimes : 3;
    }

    /**
     * 控件宽度占比配置
     */
    @SerializedName("view_width_times")
    private int viewWidthTimes;

    public int getViewWidthTimes() {
        return viewWidthTimes > 0 ? viewWidthTimes : 3;
    }

    /**
     * ipv6失败次数配置
     */
    @SerializedName("ipv6_failed_count")
    private int ipv6FailedCount;

    public int getIpv6FailedCount() {
        return ipv6FailedCount > 0 ? ipv6FailedCount : 10;
    }

    /**
     * pdic崩溃关键字
     */
    @SerializedName("pdic_crash_keyword")
    private String pdicCrashKeyword;

    public String getPdicCrashKeyword() {
        // Besides null and empty, the literal text "null" also falls back to the default keyword,
        // so a config that stores that word behaves like a missing one.
        return !TextUtils.isEmpty(pdicCrashKeyword) && !SafeCollections.safeEquals("null", (Object) pdicCrashKeyword) ? pdicCrashKeyword : "libPdicDecoder.so";
    }

    /**
     * pdic崩溃次数配置
     */
    @SerializedName("pdic_crash_limit")
    private int pdicCrashLimit;

    public int getPdicCrashLimit() {
        return pdicCrashLimit > 0 ? pdicCrashLimit : 1;
    }

    /**
     * pdic崩溃自动过期的时间 (单位：s)
     */
    @SerializedName("pdic_crash_expired_time")
    private int pdicCrashExpiredTime;

    public int getPdicCrashExpiredTime() {
        // The default of 604800 seconds is seven days, given the unit stated above.
        return pdicCrashExpiredTime > 0 ? pdicCrashExpiredTime : 604800;
    }

    /**
     * 获取cdn参数配置列表
     **/
    @SerializedName("cdn_params_list")
    private List<CdnParams> cdnParamsList;

    /**
     * A null or empty list is replaced by a freshly built list holding one CdnParams with quality
     * 70 and thumbnail 500. Because each such call builds a new list, changes a caller makes to it
     * are not seen by later calls.
     */
    public List<CdnParams> getCdnParamsList() {
        if (cdnParamsList != null && SafeCollections.size(cdnParamsList) > 0) {
            return cdnParamsList;
        }
        CdnParams cdnParams = new CdnParams();
        cdnParams.setQuality(70);
        cdnParams.setThumbnail(500);
        List<CdnParams> allList = new ArrayList<>();
        allList.add(cdnParams);
        return allList;
    }

    /**
     * 默认原图图片质量配置
     */
    @SerializedName("default_image_quality")
    private int defaultImageQuality;

    public int getDefaultImageQuality() {
        return defaultImageQuality > 0 ? defaultImageQuality : 80;
    }

    /**
     * 默认原图图片半质量配置
     */
    @SerializedName("default_image_quality_half")
    private int defaultHalfImageQuality;

    public int getDefaultHalfImageQuality() {
        return defaultHalfImageQuality > 0 ? defaultHalfImageQuality : 50;
    }

    /**
     * 快速加载图（预览图）质量配置
     */
    @SerializedName("fast_image_quality")
    private int fastImageQuality;

    public int getFastImageQuality() {
        return fastImageQuality > 0 ? fastImageQuality : 70;
    }

    /**
     * 商品详情图质量配置
     */
    @SerializedName("goods_detail_image_quality")
    private int goodsDetailImageQuality;

    public int getGoodsDetailImageQuality() {
        return goodsDetailImageQuality > 0 ? goodsDetailImageQuality : 80;
    }

    /**
     * 小图默认尺寸配置
     */
    @SerializedName("size_small")
    private int sizeSmall;

    public int getSizeSmall() {
        return sizeSmall > 0 ? sizeSmall : 240;
    }

    /**
     * 中图默认尺寸配置
     */
    @SerializedName("size_medium")
    private int sizeMedium;

    public int getSizeMedium() {
        return sizeMedium > 0 ? sizeMedium : 400;
    }

    /**
     * 大图默认尺寸配置
     */
    @SerializedName("size_large")
    private int sizeLarge;

    public int getSizeLarge() {
        return sizeLarge > 0 ? sizeLarge : 720;
    }

    /**
     * 小图质量配置
     */
    @SerializedName("quality_small")
    private int smallSizeQuality;

    public int getSmallSizeQuality() {
        return smallSizeQuality > 0 ? smallSizeQuality : 50;
    }

    /**
     * 中图质量配置
     */
    @SerializedName("quality_medium")
    private int mediumSizeQuality;

    public int getMediumSizeQuality() {
        return mediumSizeQuality > 0 ? mediumSizeQuality : 60;
    }

    /**
     * 大图质量配置
     */
    @SerializedName("quality_large")
    private int largeSizeQuality;

    public int getLargeSizeQuality() {
        return largeSizeQuality > 0 ? largeSizeQuality : 70;
    }

    /**
     * 宽图小图默认尺寸配置
     */
    @SerializedName("size_small_wide")
    private int sizeSmallWide;

    public int getSizeSmallWide() {
        return sizeSmallWide > 0 ? sizeSmallWide : 375;
    }

    /**
     * 宽图中图默认尺寸配置
     */
    @SerializedName("size_medium_wide")
    private int sizeMediumWide;

    public int getSizeMediumWide() {
        return sizeMediumWide > 0 ? sizeMediumWide : 500;
    }

    /**
     * 宽图大图默认尺寸配置
     */
    @SerializedName("size_large_wide")
    private int sizeLargeWide;

    public int getSizeLargeWide() {
        return sizeLargeWide > 0 ? sizeLargeWide : 800;
    }

    /**
     * 宽图小图质量配置
     */
    @SerializedName("quality_small_wide")
    private int smallSizeQualityWide;

    public int getSmallSizeQualityWide() {
        return smallSizeQualityWide > 0 ? smallSizeQualityWide : 50;
    }

    /**
     * 宽图中图质量配置
     */
    @SerializedName("quality_medium_wide")
    private int mediumSizeQualityWide;

    public int getMediumSizeQualityWide() {
        return mediumSizeQualityWide > 0 ? mediumSizeQualityWide : 60;
    }

    /**
     * 宽图大图质量配置
     */
    @SerializedName("quality_large_wide")
    private int largeSizeQualityWide;

    public int getLargeSizeQualityWide() {
        return largeSizeQualityWide > 0 ? largeSizeQualityWide : 70;
    }

    /**
     * 第一个分阶段时间配置
     */
    @SerializedName("split_1")
    private double split1;

    public double getSplit1() {
        // Doubles follow the same rule: 0.0 or a negative value gives 0.5.
        return split1 > 0 ? split1 : 0.5;
    }

    /**
     * 第二个分阶段时间配置
     */
    @SerializedName("split_2")
    private double split2;

    public double getSplit2() {
        return split2 > 0 ? split2 : 0.5;
    }

    /**
     * 请求hold住，请求网络阈值
     */
    @SerializedName("pending_requests_threshold")
    private int pendingRequestThreshold;

    public int getPendingRequestThreshold() {
        return pendingRequestThreshold > 0 ? pendingRequestThreshold : 500;
    }

    /**
     * 最小帧间隔
     */
    @SerializedName("min_frame_interval")
    private int minFrameInterval;

    public int getMinFrameInterval() {
        // No fallback here or in getRecommendFrameInterval: a missing key returns 0, so callers
        // see zero rather than a default.
        return minFrameInterval;
    }

    /**
     * 推荐帧间隔
     */
    @SerializedName("recommend_frame_interval")
    private int recommendFrameInterval;

    public int getRecommendFrameInterval() {
        return recommendFrameInterval;
    }


    /**
     * The JVM creates INSTANCE once, and its constructor seeds params with an all-default object.
     * params itself is mutable, so init can swap it for every caller at once.
     */
    enum ParamsHolder {

        INSTANCE;
        private GlideOptimizeParams params;

        ParamsHolder() {
            this.params = new GlideOptimizeParams();
        }
    }

    public static GlideOptimizeParams getInstance() {
        // params is null only after init(null); a fresh all-default object then takes its place.
        if (ParamsHolder.INSTANCE.params == null) {
            ParamsHolder.INSTANCE.params = new GlideOptimizeParams();
        }
        return ParamsHolder.INSTANCE.params;
    }

    /**
     * Replaces the shared object no matter which instance this is called on. Callers that kept the
     * previous object from getInstance go on reading its old values.
     */
    public void init(GlideOptimizeParams params) {
        ParamsHolder.INSTANCE.params = params;
    }


    /**
     * Other classes cannot call this constructor; they obtain instances through getInstance or
     * from Gson, which creates objects by reflection while parsing.
     */
    private GlideOptimizeParams() {
    }

}
