/*
 * Static helpers turn image-loading data into tracking events sent through EventTracker. They
 * build custom events from tag and extra maps, CDN error events, and one resource-timing event per
 * network source of an ImageLoadRecord. Custom and error events are dropped for ids that are not
 * positive. Also decides whether CDN is enabled, always true in debug mode, and normalizes the
 * protocol and IP-type fields of resource events.
 */
package com.valdanor.pinduoduo.glide.monitor;

import android.text.TextUtils;

import com.bumptech.glide.load.model.ImageLoadRecord;
import com.valdanor.basiccomponent.cdn.config.CdnSwitch;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.dns.ip.IpVersion;
import com.valdanor.core.report.params.ResourceReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;

import java.util.Map;

public class ReportUtil {
   
    private static final String TAG = "Image.ReportUtil";

    /**
     * 判断是否要走CDN链路，如果配置强制走 CDN，则直接返回 true
     *
     * @param businessId 业务 ID
     * @param isAutoCdn  是否使用自动 CDN 的判断
     * @return 是否需要走 CDN 链路
     */
    public static boolean isCdnEnabled(int businessId, boolean isAutoCdn) {
        // Debug mode overrides the per-business switches, so every business id counts as enabled.
        if (GlideAbConfig.getInstance().isDebugMode()) {
            return true;
        }
        // isAutoCdn only picks which CdnSwitch check decides for businessId.
        return isAutoCdn ? CdnSwitch.isAutoCdnEnabled(businessId) : CdnSwitch.isCdnEnabled(businessId);
    }

    /**
     * 带参数和字段的埋点
     *
     * @param id      业务ID
     * @param tags    tags
     * @param extras  extras
     * @param longExtras   longExtras
     */
    public static void reportWithParams(int id,
                                        Map<String, String> tags,
                                        Map<String, String> extras,
                                        Map<String, Long> longExtras) {
        // Ids of zero or below send nothing, e.g. id 0 or -1 returns here.
        if (!isValidId(id)) {
            return;
        }
        CustomReportParams.Builder builder = new CustomReportParams.Builder().setId(id);
        // Null maps are left unset on the builder rather than passed to it.
        if (tags != null) {
            builder.setTags(tags);
        }
        if (extras != null) {
            builder.setExtras(extras);
        }
        if (longExtras != null) {
            builder.setLongFields(longExtras);
        }
        EventTracker.getInstance().track(builder.build());
    }
    
    /**
     * cdn的事件上报
     *
     * @param module   业务 ID
     * @param errorCode 错误码
     * @param extras    错误描述
     */
    public static void reportCdnEvent(int module, int errorCode, Map<String, String> extras) {
        // Passes a null method, so no HTTP method is set on the event.
        reportCdnEventDetail(module, errorCode, extras, null);
    }

    /**
     * cdn的事件上报，可附带 method
     *
     * @param module   业务 ID
     * @param errorCode 错误码
     * @param extras    错误描述
     * @param method    method，可为空
     */
    public static void reportCdnEventDetail(int module, int errorCode, Map<String, String> extras, final String method) {
        if (!isValidId(module)) {
            return;
        }
        ErrorReportParams.Builder builder = new ErrorReportParams.Builder().setModule(module)
                .setErrorCode(errorCode)
                .setExtras(extras);
        // A null method leaves the builder's HTTP method unset; an empty string is still passed
        // on.
        if (method != null) {
            builder.setHttpMethod(method);
        }
        EventTracker.getInstance().track(builder.build());
    }

    /**
     * pmm 静态资源上报
     *
     * @param imageLoadRecord 图片加载数据
     */
    public static void reportStaticResources(ImageLoadRecord imageLoadRecord) {
        try {
            // Both a source list and a non-empty comma-separated code string are needed; otherwise
            // nothing is reported.
            if (imageLoadRecord.sourceList == null || TextUtils.isEmpty(imageLoadRecord.cMCodes)) {
                return;
            }

            String[] s = imageLoadRecord.cMCodes.split(",");
            // Codes pair with sources by position, so a count mismatch, e.g. "200,404" against
            // three sources, logs and skips the whole record.
            if (s.length != imageLoadRecord.sourceList.size()) {
                Logger.i(TAG, "cdnMonitorCodes:%s, staticReportParamsList:%s, return",
                        imageLoadRecord.cMCodes, imageLoadRecord.sourceList);
                return;
            }
            for (int i = 0; i < imageLoadRecord.sourceList.size(); i++) {
                ImageLoadRecord.NetTimes netTimes = imageLoadRecord.sourceList.get(i);
                // A code that is not an integer throws here; the catch below then ends reporting
                // for the remaining sources of this record.
                int cMCode = Integer.parseInt(s[i]);
                // With a fallback recorded, only sources whose code is 200 are reported; without
                // one, any non-null source whose code StrategyManager accepts is reported.
                if ((!imageLoadRecord.hasFallback || cMCode == 200) && netTimes != null && StrategyManager.shouldReportCmtCode(cMCode)) {
                    ResourceReportParams resourceReportParams = new ResourceReportParams.Builder()
                            .setId(netTimes.ipAddress)
                            .addCode(cMCode)
                            .addRspP(netTimes.code)
                            .addDnsT(netTimes.dnsTime)
                            .addConnT(netTimes.connectTime)
                            .addLatencyT(netTimes.latencyTime)
                            .addRspT(netTimes.callTime)
                            .addProtocol(normalizeProtocol(netTimes.protocol))
                            .addImgFormat(imageLoadRecord.iFormat)
                            .addIpType(resolveIpType(netTimes.lastRemoteIp))
                            .addServerIp(netTimes.lastRemoteIp).build();
                    EventTracker.getInstance().track(resourceReportParams);
                }
            }
        } catch (Throwable t) {
            // Any exception, including one from a null record, is logged and not rethrown, so
            // callers never see a reporting failure.
            Logger.e(TAG, "pmmStaticResReport throw:" + SafeCollections.getMessage(t));
        }
    }

    /**
     * Null or empty gives "unknown", "http/1.1" becomes "http1.1", "h2" becomes "http2", and
     * anything else is returned unchanged, e.g. "h3" stays "h3".
     */
    public static String normalizeProtocol(String protocol) {
        if (TextUtils.isEmpty(protocol)) {
            return "unknown";
        }
        if (SafeCollections.equals("http/1.1", (Object) protocol)) {
            return "http1.1";
        } else if (SafeCollections.equals("h2", (Object) protocol)) {
            return "http2";
        }
        return protocol;
    }

    /**
     * Null gives UNKNOWN; any non-null string that IpAddressUtils does not judge IPv4, including
     * an empty one, is labeled IPV6.
     */
    public static IpVersion resolveIpType(String s) {
        if (s == null) return IpVersion.UNKNOWN;
        return IpAddressUtils.isIpv4(s) ? IpVersion.IPV4 : IpVersion.IPV6;
    }

    private static boolean isValidId(int id) {
        return id > 0;
    }
}
