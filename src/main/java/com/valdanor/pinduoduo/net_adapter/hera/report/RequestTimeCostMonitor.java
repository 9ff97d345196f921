package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.model.ConnectEntry;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_interface.hera.NetworkHandlerProvider;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestTimeCostMonitor {


    private static final String TAG = "RequestTimeCostMonitor";
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private static final String CONFIG_KEY_ENABLE_MONITOR_API_PATHS = "Network.config_enable_monitor_api_lists_with_path";
    private List<Integer> allowedCodes;
    private static final String CONFIG_KEY_TIME_LIMIT = "Network.config_report_monitor_time_limit_56000";
    private static long quicLimit = 10 * 1000;
    private static long titanLimit = 10 * 1000;
    private static long okhttpLimit = 50 * 1000;
    private static long bufferLimit = 5 * 1000;
    private long monitorLimit = 70 * 1000;
    private long loggerTotalCostLimit = 1000;

    /**
     * This is the JSON shape of the time-limit config, and its defaults match the static fields.
     * The key "enableLoggerTotalcostLimit" feeds loggerTotalCostLimit.
     */
    public static final class TimeLimit {
        @SerializedName("quicLimit")
        public long quicLimit = 10 * 1000;
        @SerializedName("titanLimit")
        public long titanLimit = 10 * 1000;
        @SerializedName("okhttpLimit")
        public long okhttpLimit = 50 * 1000;
        @SerializedName("bufferLimit")
        public long bufferLimit = 5 * 1000;
        @SerializedName("monitorLimit")
        public long monitorLimit = 70 * 1000;
        @SerializedName("enableLoggerTotalcostLimit")
        public long enableLoggerTotalcostLimit = 1000;
    }

    private static volatile RequestTimeCostMonitor instance;
    private static volatile int cachedIndex = -1;

    private final HashMap<String, RequestRecord> pendingRecords = new HashMap<>();

    public long lastReportTime = 0L;
    public String lastTraceId = "";

    /**
     * The contents are replaced on each non-empty path config update.
     */
    private Set<String> enableMonitorApiPaths = new HashSet<>();
    private static final LazyAbFlag clearModelAbTest = new LazyAbFlag("ab_clearReqeustTimeOutModel_report_marmot", false, false);

    private PddHandler handler;

    private void loadIgnoreReportCodes() {
        // The list is replaced wholesale on each config change. The default config is a JSON array
        // with a single code.
        this.allowedCodes = JSONFormatUtils.fromJson2List(ConfigServiceProxy.getInstance()
                .getConfiguration(
                        "Network.ignore_api_report_codes",
                        "[\n    -40501\n]"
                ), Integer.class);
    }

    private RequestTimeCostMonitor() {
        handler = NetworkHandlerProvider.getHandler();
        // lastTraceId holds the raw JSON of the monitored path list here, not a trace id. Config
        // changes overwrite it too.
        lastTraceId = ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY_ENABLE_MONITOR_API_PATHS, "");
        Logger2.info(TAG, "init enableMonitorApiWithPathJson:%s", lastTraceId);
        updateEnableMonitorApiPaths(lastTraceId, true);
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY_ENABLE_MONITOR_API_PATHS, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                lastTraceId = newValue;
                updateEnableMonitorApiPaths(lastTraceId, false);
            }
        });

        String timeLimitJson = ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY_TIME_LIMIT, "");
        updateTimeLimit(timeLimitJson, true);
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY_TIME_LIMIT, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                updateTimeLimit(newValue, false);
            }
        });
        // lastReportTime starts at construction, measured on the elapsedRealtime clock.
        lastReportTime = SystemClock.elapsedRealtime();
        // The ignore-code list and its listener are set up only if enableReportApi is true at
        // construction. Later changes to that switch do not add them.
        if (RequestMonitorHolder.getHelper().enableReportApi()) {
            loadIgnoreReportCodes();
            ConfigServiceProxy.getInstance().registerListener(
                    "Network.ignore_api_report_codes",
                    new ConfigChangeListener() {
                        @Override
                        public void onConfigChanged(String s, String s1, String s2) {
                            loadIgnoreReportCodes();
                        }
                    }
            );
        }
    }

    private void updateTimeLimit(String timeLimitJson, boolean isInit) {
        try {
            // An empty config keeps the current limits instead of resetting them.
            if (!TextUtils.isEmpty(timeLimitJson)) {
                Logger2.info(TAG, "updateTimeLimit %s  isInit:%s", timeLimitJson, isInit);
                TimeLimit timeLimit = JSONFormatUtils.fromJson(timeLimitJson, TimeLimit.class);
                if (timeLimit != null) {
                    // Each limit accepts only positive values. Zero, negative or absent fields
                    // fall back to the same defaults as the field initialisers.
                    quicLimit = (timeLimit.quicLimit > 0) ? timeLimit.quicLimit : (10 * 1000);
                    titanLimit = (timeLimit.titanLimit > 0) ? timeLimit.titanLimit : (10 * 1000);
                    okhttpLimit = (timeLimit.okhttpLimit > 0) ? timeLimit.okhttpLimit : (50 * 1000);
                    bufferLimit = (timeLimit.bufferLimit > 0) ? timeLimit.bufferLimit : (5 * 1000);
                    monitorLimit = (timeLimit.monitorLimit > 0) ? timeLimit.monitorLimit : (70 * 1000);
                    loggerTotalCostLimit = (timeLimit.enableLoggerTotalcostLimit > 0) ? timeLimit.enableLoggerTotalcostLimit : 1000;
                } else {
                    Logger2.error(TAG, "timeLimit is null");
                }
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "updateTimeLimit error:%s", SafeCollections.getMessage(e));
            quicLimit = 10 * 1000;
            titanLimit = 10 * 1000;
            okhttpLimit = 50 * 1000;
            bufferLimit = 5 * 1000;
        }
    }

    private void updateEnableMonitorApiPaths(String paths, boolean isInit) {
        // An empty config leaves the current path set untouched.
        if (!TextUtils.isEmpty(paths)) {
            // The set is cleared before the new list is added, so a non-empty config replaces the
            // previous paths rather than merging with them.
            this.enableMonitorApiPaths.clear();
            List<String> newPathsList = JSONFormatUtils.fromJson2List(paths, String.class);
            Iterator iterator = SafeCollections.iterator(newPathsList);
            while (iterator.hasNext()) {
                String path = (String) iterator.next();
                // Null entries in the JSON array are skipped.
                if (path != null) {
                    this.enableMonitorApiPaths.add(path);
                }
            }
            Logger2.info(TAG, "isInit:%s,updateEnableMonitorApisWithPath:%s", isInit, this.enableMonitorApiPaths.toString());
        }
    }

    /**
     * Double-checked lazy init. The volatile field makes the constructed instance visible to other
     * threads only after construction completes.
     */
    public static RequestTimeCostMonitor getInstance() {
        if (instance == null) {
            synchronized (RequestTimeCostMonitor.class) {
                if (instance == null) {
                    instance = new RequestTimeCostMonitor();
                }
            }
        }
        return instance;
    }

    public void recordLongLinkTimeInfo(final String traceId, final long requestNativeTime,
                                       final Map<String, String> tagMap, final Map<String, String> fieldMap,
                                       final Map<String, Long> longMap) {
        if (!RequestMonitorHolder.getHelper().openMonitor()) {
            return;
        }

        if (TextUtils.isEmpty(traceId)) {
            return;
        }

        // The switch and traceId checks run on the caller's thread. All access to pendingRecords,
        // a plain HashMap, happens inside tasks posted to this handler, as in recordRequestEnd.
        handler.post("RequestTimeCostMonitor#recordLongLinkTimeInfo", new NoLogRunnable() {
            @Override
            public void run() {

                RequestRecord requestRecord = (RequestRecord) SafeCollections.get(pendingRecords, traceId);

                // Either the long-link data or the request end can arrive first for a traceId.
                // Whichever comes first creates the record and schedules its cleanup, so
                // scheduleClear runs once per new traceId.
                if (requestRecord == null) {
                    requestRecord = new RequestRecord();
                    requestRecord.traceId = traceId;
                    SafeCollections.put(pendingRecords, traceId, requestRecord);
                    scheduleClear(traceId);
                }

                if (requestRecord != null) {
                    // Only field keys starting with "f_exp" are copied. A fresh map replaces any
                    // earlier expStringMap on this record rather than merging into it.
                    HashMap<String, String> expStringMap = new HashMap<>();
                    if (fieldMap != null && !fieldMap.isEmpty()) {
                        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                            if (entry != null && entry.getKey() != null && entry.getKey().startsWith("f_exp")) {
                                SafeCollections.put(expStringMap, entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    // Only long keys starting with "v_exp" are copied, and the map replaces any
                    // earlier expLongMap.
                    HashMap<String, Long> expLongMap = new HashMap<>();
                    if (longMap != null && !longMap.isEmpty()) {
                        for (Map.Entry<String, Long> entry : longMap.entrySet()) {
                            if (entry != null && entry.getKey() != null && entry.getKey().startsWith("v_exp")) {
                                SafeCollections.put(expLongMap, entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    requestRecord.reportCode = getStringOrDefault("t_report_code", fieldMap, "");
                    requestRecord.llUrl = getStringOrDefault("t_url", fieldMap, "");
                    requestRecord.llError = getStringOrDefault("t_error", fieldMap, "");
                    requestRecord.llForeground = getStringOrDefault("t_foreground", tagMap, "");
                    requestRecord.llStartGround = getStringOrDefault("start_ground", fieldMap, "");
                    requestRecord.llEndGround = getStringOrDefault("end_ground", fieldMap, "");
                    requestRecord.llHost = getStringOrDefault("t_link_host", tagMap, "");
                    requestRecord.llVip = getStringOrDefault("t_vip", tagMap, "");
                    requestRecord.llIpType = getStringOrDefault("t_iptype", fieldMap, "0");
                    requestRecord.llNet = getStringOrDefault("t_network", tagMap, "");
                    requestRecord.llStartNet = getStringOrDefault("start_net", fieldMap, "");
                    requestRecord.llEndNet = getStringOrDefault("t_network", tagMap, "");
                    requestRecord.llIpv6 = getStringOrDefault("t_ipv6", tagMap, "");
                    requestRecord.llWaitLinkState = getStringOrDefault("t_iswait", tagMap, "");
                    requestRecord.llIsMultiSet = getStringOrDefault("t_multiset_flag", fieldMap, "0");
                    requestRecord.llMultiSetLink = getStringOrDefault("t_multiset_state", fieldMap, "0");
                    requestRecord.llCacheStateGslb = getStringOrDefault("gslb_cache", fieldMap, "0");
                    requestRecord.llCacheStateHttpDns = getStringOrDefault("httpdns_cache", fieldMap, "0");
                    requestRecord.llLinkCacheStateGslb = getStringOrDefault("link_gslb_cache", fieldMap, "0");
                    requestRecord.llLinkCacheStateHttpDns = getStringOrDefault("link_httpdns_cache", fieldMap, "0");
                    requestRecord.llNovaUidState = getStringOrDefault("novauid_state", fieldMap, "0");
                    requestRecord.llLinkNovaUidState = getStringOrDefault("link_novauid_state", fieldMap, "0");
                    // The combined value has the form "flag,state". With both keys absent it
                    // becomes "0,0".
                    requestRecord.llMultiSet = requestRecord.llIsMultiSet + "," + requestRecord.llMultiSetLink;
                    requestRecord.llApiHost = getStringOrDefault("t_apihost", fieldMap, "");
                    requestRecord.llLinkType = getStringOrDefault("tf_linktype", fieldMap, "");
                    requestRecord.llNetChangeState = getStringOrDefault("f_netchange_state", fieldMap, "0");
                    requestRecord.llZipType = getStringOrDefault("t_gzip_state", fieldMap, "");
                    requestRecord.llChannelHost = getStringOrDefault("f_exp_LL_realhost", fieldMap, "");
                    requestRecord.expStringMap = expStringMap;
                    requestRecord.llLastSendGap = getLongOrDefault("tv_lastsend_gap", longMap, 0L);
                    requestRecord.llLastRecvGap = getLongOrDefault("tv_lastrecv_gap", longMap, 0L);
                    requestRecord.llSwitchGroundGap = getLongOrDefault("tv_switchground_gap", longMap, 0L);
                    requestRecord.llProcStartGap = getLongOrDefault("tv_procstart_gap", longMap, 0L);
                    requestRecord.llSendSize = getLongOrDefault("tv_sendsize", longMap, 0L);
                    requestRecord.llRecvSize = getLongOrDefault("tv_recvsize", longMap, 0L);
                    requestRecord.llSend = getLongOrDefault("tv_send", longMap, 0L);
                    requestRecord.llRecv = getLongOrDefault("tv_recv", longMap, 0L);
                    requestRecord.llTransfer = getLongOrDefault("tv_transfer", longMap, 0L);
                    requestRecord.llSvrCost = getLongOrDefault("tv_gw_cost", longMap, 0L);
                    // Derived network time is transfer plus send plus recv, minus the
                    // gateway-reported server cost. For example, transfer 30, send 10, recv 20 and
                    // svrCost 15 give 45. Any key missing from longMap counts as 0, so a lone
                    // tv_gw_cost makes the result negative.
                    requestRecord.llNetTransfer = requestRecord.llTransfer + requestRecord.llSend + requestRecord.llRecv - requestRecord.llSvrCost;
                    requestRecord.llInnerImpTotal = getLongOrDefault("tv_total", longMap, 0L);

                    requestRecord.llApp2Native = getLongOrDefault("tv_app2native", longMap, 0L);
                    requestRecord.llNative2Titan = getLongOrDefault("tv_app2titan", longMap, 0L);
                    requestRecord.llTitan2Mars = getLongOrDefault("tv_2mars", longMap, 0L);
                    requestRecord.llTaskQueue = getLongOrDefault("tv_taskqueue", longMap, 0L);
                    requestRecord.llGlbCost = getLongOrDefault("tv_glb_cost", longMap, 0L);
                    requestRecord.llWaitLinkTime = getLongOrDefault("tv_waitlink", longMap, 0L);
                    requestRecord.llReq2Buf = getLongOrDefault("tv_req2buf", longMap, 0L);
                    requestRecord.llNetQueue = getLongOrDefault("tv_netqueue", longMap, 0L);
                    requestRecord.llNet2Titan = getLongOrDefault("tv_net2titan", longMap, 0L);
                    requestRecord.llBuf2Resp = getLongOrDefault("tv_buf2resp", longMap, 0L);
                    requestRecord.llNativeOnTaskEnd = getLongOrDefault("tv_ontaskend", longMap, 0L);
                    requestRecord.llBrSize = getLongOrDefault("tv_brsize", longMap, 0L);
                    requestRecord.llBuSize = getLongOrDefault("tv_busize", longMap, 0L);
                    requestRecord.llErSize = getLongOrDefault("tv_ersize", longMap, 0L);
                    requestRecord.llEuSize = getLongOrDefault("tv_eusize", longMap, 0L);

                    requestRecord.llHttpBrSize = getLongOrDefault("tv_httpbr_size", longMap, 0L);
                    requestRecord.llHttpBuSize = getLongOrDefault("tv_httpbu_size", longMap, 0L);
                    requestRecord.llTaskEndCb = getLongOrDefault("tv_taskendcb_cost", longMap, 0L);

                    requestRecord.hasCollectedLongLinkTime = true;
                    requestRecord.expLongMap = expLongMap;
                    // reportRecord is called on every update. It sees hasCollectedLongLinkTime and
                    // requestDone to tell which halves of the record have arrived.
                    reportRecord(requestRecord);
                }
            }
        });
    }

    /**
     * Returns the default only for a null map or a null value. An empty string stored under the
     * key is returned as-is.
     */
    private static String getStringOrDefault(String key, Map<String, String> map, String defaultVal) {
        if (map == null || SafeCollections.get(map, key) == null){
            return defaultVal;
        }

        return (String) SafeCollections.get(map, key);
    }


    /**
     * Same rule as the string variant. A present value is unboxed through NullUnboxGuard.
     */
    private static long getLongOrDefault(String key, Map<String, Long> map, long defaultVal) {
        if (map == null || SafeCollections.get(map, key) == null){
            return defaultVal;
        }

        return NullUnboxGuard.unboxLong((Long) SafeCollections.get(map, key));
    }

    public void recordRequestEnd(final String traceId, final RequestDetail detail) {
        // The PMM report runs before the openMonitor and traceId checks, so it does not depend on
        // the monitor switch. It has its own guards on detail.reportEnabled and traceId.
        reportPmm(traceId ,detail);
        if (!RequestMonitorHolder.getHelper().openMonitor()) {
            return;
        }

        if (TextUtils.isEmpty(traceId) || detail == null) {
            return;
        }
        handler.post("RequestTimeCostMonitor#requestEnd", new NoLogRunnable() {
            @Override
            public void run() {
                try {
                    RequestRecord RequestRecord = pendingRecords.get(traceId);

                    if (RequestRecord != null) {
                        RequestRecord.requestDetailModel = detail;
                        RequestRecord.requestDone = true;
                    } else {
                        RequestRecord = new RequestRecord();
                        RequestRecord.traceId = traceId;
                        RequestRecord.requestDetailModel = detail;
                        RequestRecord.requestDone = true;
                        pendingRecords.put(traceId, RequestRecord);
                        scheduleClear(traceId);
                    }
                    // Runs whether this call created the record or completed an existing one.
                    reportRecord(RequestRecord);
                } catch (Throwable throwable) {
                    Logger2.error(TAG, "fatal error :requestEnd occur:" + SafeCollections.getMessage(throwable));
                }
            }
        });
    }

    public void reportPmm(final String traceId, final RequestDetail detail) {
        if (detail != null && detail.reportEnabled) {
            if (TextUtils.isEmpty(traceId)) {
                Logger2.error(TAG, "fatal reportPmm ,traceId is null");
                return;
            }
            NetworkHandlerProvider.getHandler().post("RequestTimeCostMonitor#requestEnd", new Runnable() {
                @Override
                public void run() {
                    try {
                        // One index is taken per request and shared by every report below for that
                        // request. The counter is process-wide and wraps to negative after
                        // Integer.MAX_VALUE.
                        int index = requestCounter.getAndIncrement();
                        String method = detail.method;
                        long requestTime = detail.requestTime;
                        boolean isH5;
                        // Only a source exactly equal to "android_h5" counts as H5. Null or empty
                        // sources count as not H5.
                        if (!TextUtils.isEmpty(detail.source)) {
                            isH5 = "android_h5".equals(detail.source);
                        } else {
                            isH5 = false;
                        }
                        // connectEntries is read right after this, so this build step must come
                        // first.
                        detail.buildConnectEntries();
                        List<ConnectEntry> entries = detail.connectEntries;
                        // Multi-link requests get one report per entry flagged needReport. If
                        // there are no entries, or none is flagged, a single report with host
                        // "unknown" and null info is sent instead, so the request is never
                        // dropped.
                        if (detail.multiLink) {
                            int reportedCount;
                            if (entries != null && entries.size() > 0) {
                                Iterator<ConnectEntry> iterator = entries.iterator();
                                reportedCount = 0;
                                while (iterator.hasNext()) {
                                    ConnectEntry entry = iterator.next();
                                    if (entry != null && entry.info != null && entry.info.needReport) {
                                        reportConnectCost(entry.info.host, detail, entry.info, entry.connected, traceId,
                                                method, isH5, index, requestTime);
                                        reportedCount++;
                                    }
                                }
                            } else {
                                reportedCount = 0;
                            }
                            // nothing matched: still report one record for the request
                            if (reportedCount == 0) {
                                reportConnectCost("unknown", detail, null, false, traceId, method, isH5, index, requestTime);
                            }
                        } else if (detail.useQuic) {
                            reportCostByType(6, true, detail, traceId, method, isH5, index, requestTime);
                        } else if (detail.useLongLink && detail.quicAttempted) {
                            reportCostByType(1, true, detail, traceId, method, isH5, index, requestTime);
                            reportCostByType(6, false, detail, traceId, method, isH5, index, requestTime);
                        } else if (detail.useLongLink) {
                            reportCostByType(1, true, detail, traceId, method, isH5, index, requestTime);
                        } else {
                            reportCostByType(0, true, detail, traceId, method, isH5, index, requestTime);
                            Logger2.error(TAG, "fatal reportPmm ,request link not support!");
                        }
                    } catch (Throwable throwable) {
                        Logger2.info(TAG, "reportPmm:error:%s", SafeCollections.getMessage(throwable));
                    }
                }
            });
        }
    }
}
