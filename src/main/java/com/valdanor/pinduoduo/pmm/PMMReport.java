package com.valdanor.pinduoduo.pmm;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.NetworkUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.api.ReportDispatcher;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.report.params.BaseReportParams;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.report.params.ResourceReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.basekit.util.ZipUtil;
import com.valdanor.pinduoduo.basiccomponent.pmm.proto.PmmProto;
import com.valdanor.pinduoduo.pmm.b.CmtReportManager;
import com.valdanor.pinduoduo.pmm.b.SoLoader;
import com.valdanor.pinduoduo.pmm.a.PmmReportConfig;
import com.valdanor.pinduoduo.pmm.interceptor.IPMMInterceptor;
import com.valdanor.pinduoduo.pmm.interceptor.PMMInterceptorType;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;
import com.valdanor.pinduoduo.pmm.sampling.PMMSamplingManager;
import com.valdanor.pinduoduo.pmm.utils.ApiReportFilter;
import com.valdanor.pinduoduo.pmm.utils.DeviceTagUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that receives every report kind through the dispatcher visit methods and sends each
 * one through the same report pipeline.
 */
public class PMMReport implements ReportDispatcher {
    private static PMMReport instance;
    /**
     * Fallback whose methods return empty strings, false or null, so callers never deal with a
     * null callback; sendReport compares against this exact instance to skip sending.
     */
    private static final PmmInfo dummyCallback = new PmmInfo() {
        @Override
        public SoLoader getSoLoader() {
            return null;
        }

        @Override
        public void setCommonTags(Map<String, String> commonTags) {
        }

        @Override
        public String getReportId() {
            return "";
        }

        @Override
        public void setExtraTags(Map<String, String> extraTags) {
        }

        @Override
        public String getReportName() {
            return "";
        }

        @Override
        public void setCustomTags(Map<String, String> customTags) {
        }

        @Override
        public String getPlatform() {
            return "";
        }

        @Override
        public String getVersion() {
            return "";
        }

        @Override
        public String getChannel() {
            return "";
        }

        @Override
        public boolean isDebug() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public String getUin() {
            return "";
        }

        @Override
        public String getDeviceId() {
            return "";
        }

        @Override
        public String getAppName() {
            return "";
        }

        @Override
        public boolean isBackground() {
            return false;
        }

        @Override
        public boolean isAutoTest() {
            return false;
        }
    };
    /**
     * When set, getCallback creates one instance of this class by reflection and caches it in
     * callback.
     */
    private static Class<? extends PmmInfo> callbackClass = null;
    private PmmInfo callback = null;
    /**
     * Device and identity tags added to every DataArray; a ConcurrentHashMap rejects null keys and
     * values with a NullPointerException.
     */
    private final Map<String, String> commonTags = new ConcurrentHashMap<>();
    /**
     * Holds one interceptor per type, so registering a second one for the same type replaces the
     * first.
     */
    private final Map<PMMInterceptorType, IPMMInterceptor> interceptors = new ConcurrentHashMap<>();

    private PMMReport() {
    }

    /**
     * Returns the cached callback, or creates one from callbackClass on first use; if creation
     * fails or no class is set it returns dummyCallback, and it tries again on the next call.
     */
    public PmmInfo getCallback() {
        PmmInfo pmmInfo = callback;
        if (pmmInfo == null) {
            try {
                if (callbackClass != null) {
                    pmmInfo = callbackClass.newInstance();
                    callback = pmmInfo;
                }
            } catch (Exception e) {
                Logger2.error("PddReport.PMMReport", "callback throw " + SafeCollections.toStackString(e));
            }
        }
        return pmmInfo == null ? dummyCallback : pmmInfo;
    }

    /**
     * Copies the holder's instance into the static field on first call; the holder class is
     * initialized once by the JVM, on first access.
     */
    public static PMMReport getInstance() {
        if (instance == null) {
            instance = InnerClass.INSTANCE;
        }
        return instance;
    }

    /**
     * Replaces the callback directly; a null argument makes getCallback fall back to callbackClass
     * or dummyCallback.
     */
    public void setPmmInfo(PmmInfo callback) {
        this.callback = callback;
    }

    @Override
    public void visitApiReport(ApiReportParams params) {
        report(params);
    }

    @Override
    public void visitCustomReport(CustomReportParams params) {
        report(params);
    }

    @Override
    public void visitResourceReport(ResourceReportParams params) {
        report(params);
    }

    @Override
    public void visitErrorReport(ErrorReportParams params) {
        report(params);
    }

    /**
     * Samples on the report type's code with the given id as key and a base of 10000, unboxing the
     * flag through NullUnboxGuard.
     */
    @Override
    public boolean shouldReport(ReportType type, String id) {
        Pair<Boolean, Integer> result = sample(type.getCode(), id, 10000);
        return NullUnboxGuard.safeBoolean(result.first);
    }

    /**
     * Uses the creation time in decimal as the sampling key, so reports of one type created in the
     * same millisecond get the same decision.
     */
    @Override
    public boolean shouldReportAt(ReportType type, long createTimeMs) {
        return shouldReport(type, String.valueOf(createTimeMs));
    }

    public void report(BaseReportParams params) {
        report(params, false);
    }

    /**
     * Params or types that are null are dropped silently; everything else runs later on the shared
     * BC handler, so doReport never runs on the caller's thread.
     */
    public void report(final BaseReportParams params, final boolean background) {
        if (params != null && params.getType() != null) {
            // The task name carries the type code and id, for example "3#cart" for code 3 and id
            // cart.
            HandlerBuilder.shareHandler(ThreadBiz.BC).post("PMMReport#report", params.getType().getCode() + "#" + params.getId(), new NoLogRunnable() {
                @Override
                public void run() {
                    doReport(params, background);
                }
            });
        }
    }

    /**
     * Builds and sends one record; any throwable, including a malformed API URL from buildUrl, is
     * caught and reported as error 1001 rather than thrown to the handler.
     */
    private void doReport(BaseReportParams params, boolean background) {
        String idRawValue = params.getId();
        ReportType type = params.getType();
        if (type == null) {
            return;
        }

        if (type == ReportType.API_REPORT && ApiReportFilter.isApiFiltered(idRawValue)) {
            Logger2.info("PddReport.PMMReport", "apiReport but url is filtered, url: " + idRawValue);
            return;
        }

        int group = type.getGroup();
        int code = type.getCode();
        try {
            // The sampling key comes from buildUrl and the sampling base is the params'
            // getTimeoutMs value; the Integer returned with the flag is stored as the record's
            // sampling ratio.
            Pair<Boolean, Integer> result = sample(code, buildUrl(params), params.getTimeoutMs());
            if (!result.first) {
                Logger2.debug("PddReport.PMMReport", "PMMReport sampling miss, idRawValue:%s, restore ratio:%d", idRawValue, result.second);
                return;
            }
            Logger2.debug("PddReport.PMMReport", "PMMReport hit sampling, idRawValue:%s, restore ratio:%d", idRawValue, result.second);
            // Interceptors run before any tag is read, so changes they make to params reach the
            // record.
            intercept(params);
            PmmProto.Data.Builder builder = PmmProto.Data.newBuilder()
                    .setGroup(group)
                    .setCode(code)
                    .setCreateTime(params.getCreateTime())
                    .setSamplingRatio(result.second)
                    ;
            if (!TextUtils.isEmpty(idRawValue)) {
                builder.setId(idRawValue);
            }
            // The tags pageSn, pagePath and pageDomain are filled from the status code, server IP
            // and protocol getters, and a status code of 0 adds no pageSn.
            builder.putTag("network", String.valueOf(NetworkUtils.getNetworkSubType()));
            if (params.getStatusCode() != 0) {
                builder.putTag("pageSn", String.valueOf(params.getStatusCode()));
            }
            if (params.getServerIp() != null) {
                builder.putTag("pagePath", params.getServerIp());
            }
            if (params.getProtocol() != null) {
                builder.putTag("pageDomain", params.getProtocol());
            }
            if (type == ReportType.CUSTOM_REPORT || type == ReportType.CUSTOM_ERROR_REPORT) {
                builder.putTag("isInnerUser", getCallback().isBackground() ? "1" : "0");
                builder.putTag("isAutoTest", getCallback().isAutoTest() ? "1" : "0");
            }
            // Only CUSTOM_REPORT tags get the custom_ prefix; the params' own extras go in after
            // the generated extra tags, so a params extra with the same key replaces the generated
            // one.
            builder.putAllTags(filterTags(params.getTags(), idRawValue, type == ReportType.CUSTOM_REPORT));
            builder.putAllExtras(filterTags(getExtraTags(params), idRawValue, false));
            builder.putAllExtras(filterTags(params.getExtras(), idRawValue, false));
            // buildLongTags always adds biz_svr_timestamp, which makeReportData later compares
            // against drop configs.
            builder.putAllLongValues(buildLongTags(params.getLongFields()));
            builder.putAllFloatValues(buildFloatTags(params.getFloatFields(), idRawValue));
            String appName = params.getSourceId();
            String bizSide = params.getTargetId();
            String urlPath = params.getType().getPath();
            // Both app and biz_side are added or neither is; newArrayBuilder reads them back from
            // this query to set the DataArray's app name and biz side.
            if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(bizSide)) {
                urlPath = appendParam(urlPath, "app", appName);
                urlPath = appendParam(urlPath, "biz_side", bizSide);
            }
            // Background delivery needs three things: the caller's flag, a per-id allowance in
            // PmmReportConfig, and isOnBackground returning true.
            if (background && PmmReportConfig.getInstance().isBackgroundAllowed(idRawValue) && isOnBackground()) {
                urlPath = appendParam(urlPath, "background_allow", String.valueOf(true));
                Logger2.info("PddReport.PMMReport", "report onBackground, idRawValue:%s, path:%s", idRawValue, urlPath);
            }
            if (params.isDebug()) {
                if (type == ReportType.API_REPORT || type.getGroup() == 3) {
                    urlPath = appendParam(urlPath, "p", String.valueOf(6));
                }
            }
            String urlPrefix = getUrlPrefix();
            // An empty prefix from the callback leaves the bare path, for example
            // "/api/x?app=a&biz_side=b".
            String url = !TextUtils.isEmpty(urlPrefix) ? urlPrefix + urlPath : urlPath;
            // The params' sampled flag chooses the rapid native collect call in sendReport.
            sendReport(url, builder.build(), params.isSampled());
        } catch (Throwable t) {
            Logger2.error("PddReport.PMMReport", "PMMReport throwable:%s, idRawValue:%s", t.toString(), idRawValue);
            reportError(1001, t.toString() + ", id:" + idRawValue);
        }
    }

    /**
     * Adds "?key=value" for the first parameter and "&key=value" after that, for example "/r"
     * becomes "/r?p=6" and then "/r?p=6&x=1".
     */
    private String appendParam(String path, String key, String value) {
        String ret;
        if (path.contains("?")) {
            ret = path + "&" + key + "=" + value;
        } else {
            ret = path + "?" + key + "=" + value;
        }
        return ret;
    }

    private String buildUrl(BaseReportParams params) throws MalformedURLException {
        ReportType type = params.getType();
        switch (type) {
            case API_REPORT:
                return SafeCollections.get(params.getTags(), "method") + ":" + new URL(params.getId()).getPath();
            case CUSTOM_ERROR_REPORT:
                return params.getId() + "#" + SafeCollections.get(params.getTags(), "errorCode");
            case FRONT_LOG_REPORT:
            case API_ERROR_REPORT:
            case RESOURCE_ERROR_REPORT:
                return String.valueOf(type.getCode());
            default:
                return params.getId();
        }
    }

    /**
     * Reports a pipeline failure through the same error path under module 30093, so it is itself
     * posted, sampled and sent like any error report.
     */
    public void reportError(int errorCode, String errorMsg) {
        visitErrorReport(new ErrorReportParams.Builder()
                .setModule(30093)
                .setErrorCode(errorCode).setErrorMsg(errorMsg).build());
    }

    /**
     * Only custom and custom-error reports are intercepted, and only by types that PmmReportConfig
     * whitelists; a failing interceptor is logged and stops the remaining ones without stopping
     * the report.
     */
    private void intercept(BaseReportParams params) {
        try {
            ReportType type = params.getType();
            if (type != ReportType.CUSTOM_REPORT && type != ReportType.CUSTOM_ERROR_REPORT) {
                return;
            }
            if (EmptyCheck.isEmpty(interceptors)) {
                return;
            }
            for (Map.Entry<PMMInterceptorType, IPMMInterceptor> entry : interceptors.entrySet()) {
                if (!PmmReportConfig.getInstance().isInterceptorWhiteListed(entry.getKey())) {
                    continue;
                }
                if (entry.getValue() != null) {
                    entry.getValue().intercept(params);
                }
            }
        } catch (Throwable t) {
            Logger2.error("PddReport.PMMReport", "interceptPMMReport throw:" + SafeCollections.toStackString(t));
        }
    }

    /**
     * Compares the first biz_svr_timestamp value with the limit, and a value equal to the limit
     * counts as expired; an empty value list counts as not expired.
     */
    private boolean isBizTimestampExpired(PmmProto.Data proto, long expiredTimestamp) {
        try {
            return proto.getLongValues("biz_svr_timestamp").getValue(0) <= expiredTimestamp;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * The sampling manager is keyed by the code in decimal, for example "3".
     */
    private Pair<Boolean, Integer> sample(int sampleSn, String sampleKey, int sampleBase) {
        return PMMSamplingManager.getInstance().isPMMInSampling(String.valueOf(sampleSn), sampleKey, sampleBase);
    }

    /**
     * Returns zipped DataArray bytes with the set of kept ids (for example "[a, b]"), or null when
     * there is no input, nothing survives or an error occurs; scene URLs take the JSON path
     * instead.
     */
    public Pair<Object, String> makeReportData(String url, ByteBuffer[] byteBuffers, int supportedAppVersion, long requestId, String reportStrategy) {
        if (byteBuffers == null || byteBuffers.length == 0) {
            Logger2.error("PddReport.PMMReport", "makeReportData url:%s, byteBuffers empty", url);
            return null;
        }

        try {
            if (url.contains("/api/pmm/scene")) {
                return makeJsonReportData(url, byteBuffers, requestId, reportStrategy);
            }
            PmmProto.DataArray.Builder arrayBuilder = newArrayBuilder(supportedAppVersion, url);
            if (null != reportStrategy) {
                arrayBuilder.putTag("reportStrategy", reportStrategy);
            }
            List<String> groupTags = new ArrayList<>();
            Set<String> groupIds = new HashSet<>();
            for (ByteBuffer byteBuffer : byteBuffers) {
                try {
                    // Parses the whole backing array without using the buffer's position or limit;
                    // a buffer that fails to parse is reported as 2001 and the loop goes on to the
                    // rest.
                    PmmProto.Data proto = PmmProto.Data.parseFrom(byteBuffer.array());
                    // With begin 100 and end 200, version 150 drops every matching record; outside
                    // that range only records whose biz_svr_timestamp is at or before
                    // dropExpiredTimestamp are dropped.
                    PmmReportConfig.DropConfig dropConfig = PmmReportConfig.getInstance().getDropConfig(proto.getGroup(), proto.getId());
                    // data up to the expired timestamp is dropped, newer data only within the version range
                    boolean refuseData = dropConfig != null &&
                            (isBizTimestampExpired(proto, dropConfig.dropExpiredTimestamp) ||
                                    (supportedAppVersion >= dropConfig.dropBeginVersion &&
                                            supportedAppVersion <= dropConfig.dropEndVersion));

                    if (!refuseData) {
                        String id = proto.getId();
                        // Each kept record is logged as id##logId, with "empty" when it has no
                        // logId tag.
                        groupTags.add(id + "##" + proto.getTagOrDefault("logId", "empty"));
                        groupIds.add(id);
                        arrayBuilder.addData(proto);
                    } else {
                        Logger2.info("PddReport.PMMReport", "drop data, appVersion:%s, timestamp:%s", supportedAppVersion, proto.getCreateTime());
                    }
                } catch (InvalidProtocolBufferException e) {
                    Logger2.error("PddReport.PMMReport", "makeReportData url:%s, e:%s", url, Log.getStackTraceString(e));
                    reportError(2001, e.toString());
                }
            }
            Logger2.info("PddReport.PMMReport", "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, groupIds:%s", url, requestId, reportStrategy, byteBuffers.length, groupTags);
            // Also reached when every buffer was dropped or failed to parse, so the caller never
            // uploads an empty array.
            if (arrayBuilder.getDataCount() == 0) {
                Logger2.error("PddReport.PMMReport", "makeReportData url:%s, arrayBuilder.getDataCount() == 0");
                return null;
            }
            byte[] bytes = arrayBuilder.build().toByteArray();
            byte[] zip = ZipUtil.zip(bytes);
            Logger2.debug("PddReport.PMMReport", "makeReportData url:%s, retByteBuf.len:%d, zip.len:%d", url, bytes != null ? bytes.length : 0, zip != null ? zip.length : 0);
            return new Pair<>(zip, groupIds.toString());
        } catch (Throwable t) {
            Logger2.error("PddReport.PMMReport", "makeReportData occur Throwable: %s", t.toString());
            reportError(2002, t.toString());
        }
        return null;
    }

    /**
     * Creates the DataArray header: the random id and CRC come from the current time, common tags
     * are refreshed first, and app name, biz side and p taken from the URL's query override the
     * callback defaults.
     */
    private PmmProto.DataArray.Builder newArrayBuilder(int supportedAppVersion, String url) {
        long createTime = System.currentTimeMillis();
        int idRawValue = randomHash(createTime);
        long crc32Value = crc32Of(createTime, idRawValue);
        fillCommonTags();
        PmmProto.DataArray.Builder arrayBuilder = PmmProto.DataArray.newBuilder();
        // A supportedAppVersion of 0 falls back to the callback's getUin value parsed as a number.
        int appVersion = supportedAppVersion == 0 ? getAppVersion() : supportedAppVersion;
        String appName = getAppName();
        String bizSide = getBizSide();
        String pValue = null;
        if (url.contains("?")) {
            // For "/r?app=a&biz_side=b&p=6" this yields app a, biz side b and a p tag of 6; other
            // keys are ignored.
            String[] params = SafeCollections.split(SafeIndexUtils.safeSubstring(url, url.indexOf("?") + 1), "&");
            for (String param : params) {
                String[] paramKV = SafeCollections.split(param, "=");
                if (SafeCollections.isEqual("app", paramKV[0])) {
                    appName = paramKV[1];
                } else if (SafeCollections.isEqual("biz_side", paramKV[0])) {
                    bizSide = paramKV[1];
                } else if (SafeCollections.isEqual("p", paramKV[0])) {
                    pValue = paramKV[1];
                }
            }
        }
        arrayBuilder.setAppVersion(appVersion).setCreateTime(createTime)
                .setRandomId(idRawValue).setCrc32(crc32Value)
                .setAppName(appName).setBizSide(bizSide);
        // The URL stands in as the id in filterTags error messages about common tags that are too
        // long.
        arrayBuilder.putAllCommonTags(filterTags(commonTags, url, false));
        if (pValue != null) {
            arrayBuilder.putTag("p", pValue);
        }
        return arrayBuilder;
    }

    /**
     * Decodes each buffer as a string in the default charset and parses it as one JSON object;
     * buffers that fail are skipped, and null is returned when none parse.
     */
    public Pair<Object, String> makeJsonReportData(String url, ByteBuffer[] byteBuffers, long requestId, String reportStrategy) {
        JSONArray dataList = new JSONArray();
        for (ByteBuffer byteBuffer : byteBuffers) {
            try {
                dataList.put(new JSONObject(new String(byteBuffer.array())));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        Logger2.info("PddReport.PMMReport", "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, dataList:%s",
                url, requestId, reportStrategy, byteBuffers.length, dataList);
        if (dataList.length() == 0) {
            return null;
        }
        // Sends the JSON text instead of zipped bytes, and returns no id string, unlike the
        // protobuf path.
        return new Pair<>(dataList.toString(), null);
    }

    /**
     * Parses the callback's getUin value as an int.
     */
    public int getAppVersion() {
        return NumberParser.parseInt(getCallback().getUin());
    }

    public String getAppName() {
        return getCallback().getReportId();
    }

    public String getBizSide() {
        return getCallback().getReportName();
    }

    public boolean isBackgroundAllowed() {
        return getCallback().isDebug();
    }

    /**
     * A debug host reports to the test hosts.
     */
    public boolean isTestEnv() {
        return getCallback().isDebug();
    }

    public String getPid() {
        return getCallback().getPlatform();
    }

    public String getUid() {
        return getCallback().getVersion();
    }

    public String getDid() {
        return getCallback().getChannel();
    }

    public String getUrlPrefix() {
        return getCallback().getAppName();
    }

    /**
     * Falls back to SoLoader.DEFAULT_LOADER when the callback returns null, as dummyCallback does.
     */
    public SoLoader getSoLoader() {
        SoLoader soLoader = getCallback().getSoLoader();
        return soLoader == null ? SoLoader.DEFAULT_LOADER : soLoader;
    }

    /**
     * Chooses a route: the native collector when its library is loaded and the record fits in
     * 32768 bytes, a direct upload when it is larger, and a direct upload behind an AB switch when
     * the library failed to load; otherwise the record is dropped.
     */
    private void sendReport(String url, final PmmProto.Data data, boolean rapidly) {
        if (getCallback() == dummyCallback) {
            Logger2.warn("PddReport.PMMReport", "callback is dummy, return");
            return;
        }
        if (CmtReportManager.getInstance().isSoLoaded()) {
            byte[] bytes = data.toByteArray();
            if (bytes == null || bytes.length == 0) {
                Logger2.error("PddReport.PMMReport", "pb serialize failed, url:%s, id:%s", url, data.getId());
                return;
            }
            // oversized data goes through the upload request instead of the native collector
            if (bytes.length > 32768) {
                // Wraps the one record in its own DataArray tagged size_limit, so the server gets
                // the same framing that makeReportData produces.
                PmmProto.DataArray.Builder arrayBuilder = newArrayBuilder(getAppVersion(), url);
                arrayBuilder.putTag("reportStrategy", "size_limit");
                arrayBuilder.addData(data);
                uploadData(url, ZipUtil.zip(arrayBuilder.build().toByteArray()), data.getId());
                Logger2.warn("PddReport.PMMReport", "pb serialize is too large, url:%s, id:%s", url, data.getId());
                reportError(1002, "data too large, id:" + data.getId());
                if (AppBuildConfig.debugMode) {
                    ThreadPool.getInstance().getMainHandler(ThreadBiz.BC).post("PMMReport#toast", new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewBaseApplication.getContext(), "PMM data.length > 32KB, id:" + data.getId(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // Each native call is retried once after an UnsatisfiedLinkError; a second failure
            // reaches doReport's catch and is reported as 1001.
            if (rapidly) {
                try {
                    CmtReporter.cmtByteDataCollectRapidly(url, bytes);
                } catch (UnsatisfiedLinkError e) {
                    Logger2.error("PddReport.PMMReport", "try once more, cmtByteDataCollectRapidly, e:%s", Log.getStackTraceString(e));
                    CmtReporter.cmtByteDataCollectRapidly(url, bytes);
                }
            } else {
                try {
                    CmtReporter.cmtByteDataCollect(url, bytes);
                } catch (UnsatisfiedLinkError e) {
                    Logger2.error("PddReport.PMMReport", "try once more, cmtByteDataCollect, e:%s", Log.getStackTraceString(e));
                    CmtReporter.cmtByteDataCollect(url, bytes);
                }
            }
        } else {
            Logger2.warn("PddReport.PMMReport", "cmt so load failed, id:%s", data.getId());
            // Without this switch, a record is lost when the native library is not loaded.
            if (AbTestManager.getInstance().isFlowControl("ab_enable_downgrade_so_load_failed_5840", false)) {
                PmmProto.DataArray.Builder arrayBuilder = newArrayBuilder(getAppVersion(), url);
                arrayBuilder.putTag("reportStrategy", "soLoadFailed");
                arrayBuilder.addData(data);
                uploadData(url, ZipUtil.zip(arrayBuilder.build().toByteArray()), data.getId());
            }
        }
    }

    /**
     * Fills the device fields only while the map is empty, so they are set once per process, but
     * uid, pid and did are written again on each call to follow the callback's values.
     */
    public void fillCommonTags() {
        if (commonTags.isEmpty()) {
            SafeCollections.put(commonTags, "m", Build.MODEL);
            SafeCollections.put(commonTags, "d", DeviceTagUtil.getDeviceTag());
            SafeCollections.put(commonTags, "osV", DeviceTagUtil.getOsVersion());
            SafeCollections.put(commonTags, "p", getCallback().getDeviceId());
            SafeCollections.put(commonTags, "releaseOsVersion", Build.VERSION.RELEASE);
            SafeCollections.put(commonTags, "brand", Build.BRAND);

            try {
                // The callback may add its own tags; putting a null into the ConcurrentHashMap
                // throws a NullPointerException, which is caught here, leaving the tags added
                // before it.
                getCallback().setCommonTags(commonTags);
            } catch (NullPointerException e) {
                Logger2.info("PddReport.PMMReport", "do not put null value into commonTags");
            }
        }

        SafeCollections.put(commonTags, "uid", StringUtil.getNonNullString(getUid()));
        SafeCollections.put(commonTags, "pid", StringUtil.getNonNullString(getPid()));
        SafeCollections.put(commonTags, "did", StringUtil.getNonNullString(getDid()));
    }

    /**
     * Adds the current real local time as biz_svr_timestamp first, so a caller's own
     * biz_svr_timestamp entry replaces it; entries with a null key or null list are skipped.
     */
    private Map<String, PmmProto.LongValues> buildLongTags(Map<String, List<Long>> longTags) {
        Map<String, PmmProto.LongValues> longValues = new HashMap<>();
        SafeCollections.put(longValues, "biz_svr_timestamp", PmmProto.LongValues.newBuilder().addValue(TimeStamp.getRealLocalTimeV2()).build());
        if (EmptyCheck.isEmpty(longTags)) {
            return longValues;
        }
        for (Map.Entry<String, List<Long>> entry : longTags.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger2.debug("PddReport.PMMReport", "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }
            SafeCollections.put(longValues, entry.getKey(), PmmProto.LongValues.newBuilder().addAllValues(entry.getValue()).build());
        }
        return longValues;
    }

    /**
     * NaN or infinite values are reported as 3002 but kept in the record; entries with a null key
     * or list are skipped.
     */
    private Map<String, PmmProto.FloatValues> buildFloatTags(Map<String, List<Float>> floatTags, String idRawValue) {
        Map<String, PmmProto.FloatValues> floatValues = new HashMap<>();
        if (EmptyCheck.isEmpty(floatTags)) {
            return floatValues;
        }
        for (Map.Entry<String, List<Float>> entry : floatTags.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger2.debug("PddReport.PMMReport", "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }
            Iterator<Float> iterator = SafeCollections.safeIterator(entry.getValue());
            while (iterator.hasNext()) {
                float value = NullUnboxGuard.safeFloat(iterator.next());
                if (Float.isNaN(value) || Float.isInfinite(value)) {
                    reportError(3002, "idRawValue:" + idRawValue + ", key:" + entry.getKey() + ", value:" + value);
                }
            }
            SafeCollections.put(floatValues, entry.getKey(), PmmProto.FloatValues.newBuilder().addAllValues(entry.getValue()).build());
        }
        return floatValues;
    }

    /**
     * Returns a new map without null keys or values, with long values cut to the configured
     * maximum, and with the custom_ prefix added when keepPrefix is set.
     */
    private Map<String, String> filterTags(Map<String, String> tags, final String idRawValue, boolean keepPrefix) {
        Map<String, String> filteredTags = new HashMap<>();
        if (EmptyCheck.isEmpty(tags)) {
            return filteredTags;
        }
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger2.debug("PddReport.PMMReport", "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }

            String value = entry.getValue();
            final int maxValueLength = PmmReportConfig.getInstance().getMaxValueLength();
            // With a maximum of 10, a 12-character value keeps its first 10 characters; a value of
            // exactly 10 also reports 3001 even though cutting it changes nothing.
            if (SafeCollections.safeLength(value) >= maxValueLength) {
                value = SafeIndexUtils.safeSubstringRange(value, 0, maxValueLength);
                final String message = "idRawValue:" + idRawValue + ", key:" + entry.getKey();
                reportError(3001, message);
                if (AppBuildConfig.debugMode) {
                    ThreadPool.getInstance().getMainHandler(ThreadBiz.BC).post("PMMReport#toast", new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewBaseApplication.getContext(), "PMM value.length illegal, " + message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            String key = entry.getKey();
            // Keys that already start with custom_, the two ab tag keys and the three page tags
            // stay as they are; "scene" becomes "custom_scene".
            if (keepPrefix && !key.startsWith("custom_")
                    && !SafeCollections.isEqual(key, "ab_tag")
                    && !SafeCollections.isEqual(key, "used_ab_tag")
                    && !SafeCollections.isEqual(key, "pageSn")
                    && !SafeCollections.isEqual(key, "pagePath")
                    && !SafeCollections.isEqual(key, "pageDomain")) {
                key = "custom_" + key;
            }
            SafeCollections.put(filteredTags, key, value);
        }
        return filteredTags;
    }

    /**
     * The random value depends only on createTime truncated to int, so equal times give equal ids;
     * a non-negative result below 1000000000 is raised by that amount, so 5 becomes 1000000005.
     */
    public int randomHash(long createTime) {
        int idRawValue = new Random((int) createTime).nextInt() % Integer.MAX_VALUE;
        if (idRawValue < 1000000000) {
            idRawValue += 1000000000;
        }
        return idRawValue;
    }

    /**
     * Checksums the text "createTime-randomId", for example "1700-1000000005", as bytes in the
     * default charset.
     */
    private long crc32Of(long createTime, int idRawValue) {
        CRC32 crc32 = new CRC32();
        crc32.update((createTime + "-" + idRawValue).getBytes());
        return crc32.getValue();
    }

    /**
     * True for any non-empty URL containing /api/pmm.
     */
    public boolean isPmmApi(String url) {
        return !TextUtils.isEmpty(url) && url.contains("/api/pmm");
    }

    /* ================begin== for tag extension ================ */
    public Map<String, String> getExtraTags(BaseReportParams baseReportParams) {
        // Debug reports get no generated extras; custom reports get custom tags, group 5 types get
        // internal tags, and other types get none.
        if (baseReportParams.isDebug()) {
            return null;
        } else if (baseReportParams.getType() == ReportType.CUSTOM_REPORT) {
            return getCustomTags();
        } else if (baseReportParams.getType().getGroup() == 5) {
            return getInternalTags();
        } else {
            return null;
        }
    }

    /**
     * Each call makes a new logId UUID before the callback adds its tags, so every record gets its
     * own logId.
     */
    public Map<String, String> getInternalTags() {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "logId", UUID.randomUUID().toString());
        getCallback().setExtraTags(tags);
        return tags;
    }

    public Map<String, String> getCustomTags() {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "logId", UUID.randomUUID().toString());
        getCallback().setCustomTags(tags);
        return tags;
    }
    /* ================end== for tag extension ===================*/

    public void registerInterceptor(PMMInterceptorType type, IPMMInterceptor interceptor) {
        // A null type is ignored; a non-null type replaces any interceptor already registered for
        // it.
        if (type == null || type == null) {
            return;
        }
        SafeCollections.put(interceptors, type, interceptor);
        Logger2.info("PddReport.PMMReport", "registerPMMInterceptor, interceptorType:" + type);
    }

    /**
     * Sends already zipped bytes through the request manager, with the record id as its source.
     */
    public void uploadData(String url, byte[] data, String source) {
        ReportRequestManager.getInstance().reportBytes(url, data, source);
    }

    /**
     * Reads the callback's isEnabled value as the background state used by doReport.
     */
    public boolean isOnBackground() {
        return getCallback().isEnabled();
    }

    /**
     * Holder class: the JVM creates INSTANCE once, the first time getInstance reads it.
     */
    private static class InnerClass {
        static final PMMReport INSTANCE = new PMMReport();
    }
}
