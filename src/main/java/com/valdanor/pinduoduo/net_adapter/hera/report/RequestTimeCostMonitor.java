/*
 * Collects timing data for network requests and turns it into monitoring reports and log entries.
 * Each request arrives in two halves: report/recordLongLinkTimeInfo brings the long-link figures,
 * and onRequestEnd/recordRequestEnd brings the finished RequestDetail. Both halves are posted to
 * one handler and meet in pendingRecords under the trace id. reportRecord then decides whether the
 * record is complete and sends it through reportCmtv, or through reportApiNew for multi-channel
 * requests, while a delayed task drops records that stay incomplete past monitorLimit. Separately,
 * reportPmm logs one cost entry per channel, and a static window of recent request end times
 * answers continuity queries; time budgets, monitored paths and ignored codes come from remote
 * config kept current by listeners.
 */
package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import com.google.gson.annotations.SerializedName;
import com.valdanor.basiccomponent.connectivity.network.NetworkCacheUtils;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.log.Logger;
import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.ThrowableUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtil;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_adapter.hera.channel.ChannelConstants;
import com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelDispatcher;
import com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelItem;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.model.ChannelInfo;
import com.valdanor.pinduoduo.net_base.hera.model.ChannelModel;
import com.valdanor.pinduoduo.net_base.hera.model.ConnectEntry;
import com.valdanor.pinduoduo.net_base.hera.model.MultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpDetail.OkhttpItemModel;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpChannelDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpMultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpRecord;
import com.valdanor.pinduoduo.net_base.hera.model.PnetChannelDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.PnetMultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.PnetRecord;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModelItem;
import com.valdanor.pinduoduo.net_base.hera.utils.IpAddressUtils;
import com.valdanor.pinduoduo.net_base.hera.utils.IpUtils;
import com.valdanor.pinduoduo.net_base.hera.utils.UrlUtils2;
import com.valdanor.pinduoduo.net_interface.hera.DualNetworkEnhanceManager;
import com.valdanor.pinduoduo.net_interface.hera.NetworkHandlerProvider;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton reached through getInstance. The private constructor reads three config keys and
 * registers listeners, so the first getInstance call pays for that work. pendingRecords, the path
 * set, allowedCodes, monitorLimit and loggerTotalCostLimit belong to the instance. The quic,
 * titan, okhttp and buffer limits are static and shared, and updateTimeLimit writes both kinds
 * together.
 */
public class RequestTimeCostMonitor {


    private static final String TAG = "RequestTimeCostMonitor";
    /**
     * Static counter shared by every reportPmm run. getAndIncrement gives each run its own index,
     * starting at 0. That index shows up as heraId in the log entries and as taskId in the debug
     * items for every channel of the same request, so entries for one request can be grouped by
     * it.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Config key whose value is a JSON array of API paths. The parsed set decides whether
     * reportCmtv sends the extra report to the path group for a request.
     */
    private static final String CONFIG_KEY_ENABLE_MONITOR_API_PATHS = "Network.config_enable_monitor_api_lists_with_path";
    /**
     * Codes parsed from Network.ignore_api_report_codes. They are loaded only when
     * enableReportApi() is true at construction; otherwise the list stays null and
     * resolveAllowedCode ignores no code. A code found here suppresses that link's API report in
     * reportCmtv.
     */
    private List<Integer> allowedCodes;
    /**
     * Config key for a TimeLimit JSON object. updateTimeLimit explains how absent or non-positive
     * members fall back to defaults.
     */
    private static final String CONFIG_KEY_TIME_LIMIT = "Network.config_report_monitor_time_limit_56000";
    /**
     * Per-channel budgets in ms, read by isWithinLimit. Defaults: quic 10000, titan 10000, okhttp
     * 50000, buffer 5000. Because they are static, every reader sees the values updateTimeLimit
     * wrote last.
     */
    private static long quicLimit = 10 * 1000;
    private static long titanLimit = 10 * 1000;
    private static long okhttpLimit = 50 * 1000;
    private static long bufferLimit = 5 * 1000;
    /**
     * Delay in ms before scheduleClear drops a record that is still pending. The value is read
     * when each clear is posted, so a config change affects only records created afterwards.
     * Default 70000.
     */
    private long monitorLimit = 70 * 1000;
    /**
     * Threshold in ms on a request's total cost. reportCmtv and reportApiNew log at info level at
     * or above it and at debug level below it, and reportCmtv attaches the model dump only at or
     * above it.
     */
    private long loggerTotalCostLimit = 1000;

    /**
     * Gson target for the time-limit config. Its initializers equal the monitor's defaults, so
     * members absent from the JSON keep them. updateTimeLimit also replaces any zero or negative
     * value with the default, so a member set to 0 acts like an absent one.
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
        /**
         * Copied into loggerTotalCostLimit. The JSON key must be spelled exactly as given here.
         */
        @SerializedName("enableLoggerTotalcostLimit")
        public long enableLoggerTotalcostLimit = 1000;
    }

    /**
     * Bounds of the recent-request window: entries older than 10000 ms are dropped, and no more
     * than 20 are kept. Whichever rule removes more entries applies.
     */
    private static final long RECENT_WINDOW_MS = 10 * 1000;
    private static final int RECENT_KEEP = 20;
    /**
     * isContinuousRequest is true only if the newest entry ended less than this many ms ago.
     */
    private static final long CONTINUOUS_GAP_MS = 1000;
    /**
     * Pairs of {end time, cost} on the elapsedRealtime clock, oldest first. Every access
     * synchronizes on the list itself, because onRequestEnd may be called from any thread.
     */
    private static final LinkedList<long[]> recentRequests = new LinkedList<>();
    /**
     * Single Random instance used by checkSampling. java.util.Random can be shared across threads,
     * though calls then contend on its seed.
     */
    private static final Random SAMPLE_RANDOM = new Random();

    /**
     * Slot for getInstance. It is volatile so the double-checked locking never hands out a partly
     * constructed instance.
     */
    private static volatile RequestTimeCostMonitor instance;
    /**
     * Process id cached by getPid; -1 means it has not been read yet. If two threads make the
     * first call at the same time, both write the same value.
     */
    private static volatile int cachedIndex = -1;

    /**
     * Records waiting for their other half, keyed by trace id. It is a plain HashMap. Every put,
     * get and remove happens inside runnables posted to handler: both record methods, the delayed
     * clear, and reportRecord, which only those runnables call. Its ordering therefore rests on
     * that handler's thread.
     */
    private final HashMap<String, RequestRecord> pendingRecords = new HashMap<>();

    public long lastReportTime = 0L;
    /**
     * Holds the raw JSON last read for the monitored-path key. The config listener stores the new
     * value here before the set is rebuilt from it.
     */
    public String lastTraceId = "";

    /**
     * API paths parsed from that JSON. A non-empty update replaces the whole set, and an empty one
     * leaves it as it was. isIgnored tests membership in it.
     */
    private Set<String> enableMonitorApiPaths = new HashSet<>();
    /**
     * Lazily evaluated AB flag, with default false, that scheduleClear reads when
     * OptNetUtils.isFeatureCEnabled() is true. Otherwise the same key is read through
     * AbTestManager at each clear.
     */
    private static final LazyAbFlag clearModelAbTest = new LazyAbFlag("ab_clearReqeustTimeOutModel_report_marmot", false, false);

    /**
     * Handler from NetworkHandlerProvider. Record bookkeeping is posted to it, so pendingRecords
     * is touched only from its runnables.
     */
    private PddHandler handler;

    /**
     * Parses the whole list again on each call and swaps the reference. The default JSON is a
     * one-element array, so with no remote value the list holds -40501. A null result is tolerated
     * later, because resolveAllowedCode checks for null before looking anything up.
     */
    private void loadIgnoreReportCodes() {
        this.allowedCodes = JSONFormatUtils.fromJson2List(ConfigServiceProxy.getInstance()
                .getConfiguration(
                        "Network.ignore_api_report_codes",
                        "[\n    -40501\n]"
                ), Integer.class);
    }

    /**
     * Reads each config value once, then registers a listener on the same key to keep it current.
     * Paths come first, then time limits, then, if enabled, the ignore codes. The ignore codes and
     * their listener exist only if enableReportApi() was true at this moment; turning that switch
     * on later does not load them.
     */
    private RequestTimeCostMonitor() {
        handler = NetworkHandlerProvider.getHandler();
        // Seeds the path set from the current config. The raw string is also kept in lastTraceId
        // and logged.
        lastTraceId = ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY_ENABLE_MONITOR_API_PATHS, "");
        Logger2.info(TAG, "init enableMonitorApiWithPathJson:%s", lastTraceId);
        updateEnableMonitorApiPaths(lastTraceId, true);
        // Keeps the path set in step with remote changes. An empty new value leaves the previous
        // set in place, because updateEnableMonitorApiPaths acts only on non-empty input.
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY_ENABLE_MONITOR_API_PATHS, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                lastTraceId = newValue;
                updateEnableMonitorApiPaths(lastTraceId, false);
            }
        });

        // The limits start from their static defaults, and an empty config string leaves them
        // unchanged.
        String timeLimitJson = ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY_TIME_LIMIT, "");
        updateTimeLimit(timeLimitJson, true);
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY_TIME_LIMIT, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                updateTimeLimit(newValue, false);
            }
        });
        lastReportTime = SystemClock.elapsedRealtime();
        // The ignore list is loaded and watched only when API reporting is enabled; otherwise
        // allowedCodes stays null.
        if (RequestMonitorHolder.getHelper().enableReportApi()) {
            loadIgnoreReportCodes();
            ConfigServiceProxy.getInstance().registerListener(
                    "Network.ignore_api_report_codes",
                    new ConfigChangeListener() {
                        @Override
                        public void onConfigChanged(String key, String previous, String current) {
                            loadIgnoreReportCodes();
                        }
                    }
            );
        }
    }

    /**
     * Each member is taken from the JSON only when it is positive, and replaced by its default
     * otherwise. Example: {"titanLimit":0,"okhttpLimit":30000} gives titan 10000 and okhttp 30000.
     * The other four keep their defaults because Gson leaves absent members at the TimeLimit
     * initializers. isInit only changes the log entry; a null parse result is logged and nothing
     * changes.
     */
    private void updateTimeLimit(String timeLimitJson, boolean isInit) {
        try {
            if (!TextUtils.isEmpty(timeLimitJson)) {
                Logger2.info(TAG, "updateTimeLimit %s  isInit:%s", timeLimitJson, isInit);
                TimeLimit timeLimit = JSONFormatUtils.fromJson(timeLimitJson, TimeLimit.class);
                if (timeLimit != null) {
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
            // On any parse error the quic, titan, okhttp and buffer limits return to their
            // defaults. monitorLimit and loggerTotalCostLimit keep whatever they held before.
            Logger2.error(TAG, "updateTimeLimit error:%s", SafeCollections.getMessage(e));
            quicLimit = 10 * 1000;
            titanLimit = 10 * 1000;
            okhttpLimit = 50 * 1000;
            bufferLimit = 5 * 1000;
        }
    }

    /**
     * Only non-empty input clears and refills the set. Null elements are skipped, and duplicates
     * collapse because the set is a HashSet. isInit only changes the log entry.
     */
    private void updateEnableMonitorApiPaths(String paths, boolean isInit) {
        if (!TextUtils.isEmpty(paths)) {
            this.enableMonitorApiPaths.clear();
            List<String> newPathsList = JSONFormatUtils.fromJson2List(paths, String.class);
            Iterator iterator = SafeCollections.iterator(newPathsList);
            while (iterator.hasNext()) {
                String path = (String) iterator.next();
                if (path != null) {
                    this.enableMonitorApiPaths.add(path);
                }
            }
            Logger2.info(TAG, "isInit:%s,updateEnableMonitorApisWithPath:%s", isInit, this.enableMonitorApiPaths.toString());
        }
    }

    /**
     * Double-checked locking on the class object. The volatile field makes the constructed
     * instance visible to other threads only once construction has finished.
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

    /**
     * Long-link half of a record. It returns at once when monitoring is off or traceId is empty.
     * The maps are read inside the posted runnable, after this method has returned, so if the
     * caller mutates them later, the mutated values are the ones recorded.
     */
    public void recordLongLinkTimeInfo(final String traceId, final long requestNativeTime,
                                       final Map<String, String> tagMap, final Map<String, String> fieldMap,
                                       final Map<String, Long> longMap) {
        if (!RequestMonitorHolder.getHelper().openMonitor()) {
            return;
        }

        if (TextUtils.isEmpty(traceId)) {
            return;
        }

        handler.post("RequestTimeCostMonitor#recordLongLinkTimeInfo", new NoLogRunnable() {
            @Override
            public void run() {

                // Whichever half arrives first creates the record and starts its expiry timer. The
                // second half finds the record here and completes it.
                RequestRecord requestRecord = SafeCollections.get(pendingRecords, traceId);

                if (requestRecord == null) {
                    requestRecord = new RequestRecord();
                    requestRecord.traceId = traceId;
                    SafeCollections.put(pendingRecords, traceId, requestRecord);
                    scheduleClear(traceId);
                }

                if (requestRecord != null) {
                    // Experiment values are picked by key prefix: string fields starting with
                    // f_exp and long values starting with v_exp. fillLongLinkInfo later re-adds
                    // them under a channel prefix, and reportCmtv copies them unchanged into its
                    // report maps.
                    HashMap<String, String> expStringMap = new HashMap<>();
                    if (fieldMap != null && !fieldMap.isEmpty()) {
                        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                            if (entry != null && entry.getKey() != null && entry.getKey().startsWith("f_exp")) {
                                SafeCollections.put(expStringMap, entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    HashMap<String, Long> expLongMap = new HashMap<>();
                    if (longMap != null && !longMap.isEmpty()) {
                        for (Map.Entry<String, Long> entry : longMap.entrySet()) {
                            if (entry != null && entry.getKey() != null && entry.getKey().startsWith("v_exp")) {
                                SafeCollections.put(expLongMap, entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    // Each field falls back to its default when the map is null or lacks the key,
                    // so none of these record fields becomes null here. The source map differs per
                    // field: foreground, link host, vip, network, ipv6 and wait state come from
                    // tagMap, and error, URL and most cache states come from fieldMap.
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
                    // The same t_network tag also feeds llNet, so llNet and llEndNet always get
                    // the same value.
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
                    // Combined value reported as f_LL_multiset. Example: t_multiset_flag "1" and
                    // t_multiset_state "0" give "1,0". When both keys are absent the result is
                    // "0,0".
                    requestRecord.llMultiSet = requestRecord.llIsMultiSet + "," + requestRecord.llMultiSetLink;
                    requestRecord.llApiHost = getStringOrDefault("t_apihost", fieldMap, "");
                    requestRecord.llLinkType = getStringOrDefault("tf_linktype", fieldMap, "");
                    requestRecord.llNetChangeState = getStringOrDefault("f_netchange_state", fieldMap, "0");
                    requestRecord.llZipType = getStringOrDefault("t_gzip_state", fieldMap, "");
                    // The channel host comes from the f_exp_LL_realhost field. Because of its
                    // prefix, that field is also copied into expStringMap above.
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
                    // Long-link network time is the three transfer phases minus the gateway cost.
                    // Example: transfer 50, send 30, recv 40 and gw cost 70 give 50. Absent keys
                    // count as 0, so the value turns negative when only the gateway cost was
                    // reported.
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

                    // Marks the long-link half as present. reportRecord waits for this flag only
                    // for single-link requests that used or fell back from the long link, and for
                    // multi-channel requests with Titan enabled.
                    requestRecord.hasCollectedLongLinkTime = true;
                    requestRecord.expLongMap = expLongMap;
                    // Reports only if the request-end half has already set requestDone. Otherwise
                    // nothing happens and the record waits for that half or for the delayed clear.
                    reportRecord(requestRecord);
                }
            }
        });
    }

    /**
     * A null map, or a missing or null value, gives defaultVal. An empty string stored under the
     * key is returned as is. The map is looked up twice.
     */
    private static String getStringOrDefault(String key, Map<String, String> map, String defaultVal) {
        if (map == null || SafeCollections.get(map, key) == null){
            return defaultVal;
        }

        return SafeCollections.get(map, key);
    }


    /**
     * Same lookup for long values. The guard has already excluded null, so the unbox always sees a
     * real Long.
     */
    private static long getLongOrDefault(String key, Map<String, Long> map, long defaultVal) {
        if (map == null || SafeCollections.get(map, key) == null){
            return defaultVal;
        }

        return NullUnboxGuard.unboxLong(SafeCollections.get(map, key));
    }

    /**
     * Called by QuickCall when a request ends; the record is keyed by the request's trace id.
     */
    public void onRequestEnd(String key, RequestDetail detail) {
        // Added to the recent-request window before any other check, so the window counts the
        // request even when openMonitor() is off.
        recordRecent(detail);
        // The detail's own traceId is used when it is non-empty, otherwise key. reportRecord only
        // reports and removes records whose detail.traceId is non-empty. A record filed under key
        // because the detail had no trace id is therefore never reported, and the delayed clear
        // removes it.
        recordRequestEnd(detail != null && !TextUtils.isEmpty(detail.traceId) ? detail.traceId : key, detail);
    }

    /**
     * Titan's per-task report: the long-link half of a request record, keyed by the trace id.
     */
    public void report(String traceId, long costTime, Map<String, String> tags, Map<String, String> fields,
                       Map<String, Long> values) {
        // Thin entry point; every guard lives in recordLongLinkTimeInfo.
        recordLongLinkTimeInfo(traceId, costTime, tags, fields, values);
    }

    /**
     * Requests ended within the last RECENT_WINDOW_MS, as {end time, cost} on the
     * elapsedRealtime clock, oldest first.
     */
    private static void recordRecent(RequestDetail detail) {
        if (detail == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The cost is known only when startTime is positive and finishTime is not earlier.
        // Example: start 2000 and finish 2350 give 350; otherwise -1 is stored. The end time
        // recorded is the clock at this call, not finishTime.
        long cost = detail.startTime > 0 && detail.finishTime >= detail.startTime ? detail.finishTime - detail.startTime : -1;
        // Appending and pruning happen under the same lock, so a reader never finds the list
        // beyond its bounds just after a write.
        synchronized (recentRequests) {
            recentRequests.addLast(new long[]{now, cost});
            pruneRecent(now);
        }
    }

    /**
     * The caller must hold the recentRequests lock. Entries are removed from the head while the
     * oldest is more than 10000 ms old or the list holds more than 20. Example: entries at 1000,
     * 5000 and 12000 with now at 12500 lose only the first, since 11500 > 10000.
     */
    private static void pruneRecent(long now) {
        while (!recentRequests.isEmpty() && (now - recentRequests.getFirst()[0] > RECENT_WINDOW_MS
                || recentRequests.size() > RECENT_KEEP)) {
            recentRequests.removeFirst();
        }
    }

    /**
     * Prunes before counting, so the count reflects the window at call time rather than at the
     * last write. After a quiet period of more than 10 s the count is 0.
     */
    public static int getRecentRequestCount() {
        synchronized (recentRequests) {
            pruneRecent(SystemClock.elapsedRealtime());
            return recentRequests.size();
        }
    }

    /**
     * True when the last request ended less than CONTINUOUS_GAP_MS ago.
     */
    public static boolean isContinuousRequest() {
        // Looks only at the newest entry and does not prune. An entry 900 ms old gives true, one
        // 1000 ms old gives false, and an empty list gives false.
        synchronized (recentRequests) {
            return !recentRequests.isEmpty()
                    && SystemClock.elapsedRealtime() - recentRequests.getLast()[0] < CONTINUOUS_GAP_MS;
        }
    }

    /**
     * Costs in ms of the recent requests, oldest first, e.g. "120,85"; -1 where unknown.
     */
    public static String getRecentCostInfo() {
        // Joins the cost column after pruning. An empty window yields "", and an unknown cost
        // appears as -1, e.g. "120,-1,85".
        StringBuilder sb = new StringBuilder();
        synchronized (recentRequests) {
            pruneRecent(SystemClock.elapsedRealtime());
            for (long[] item : recentRequests) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item[1]);
            }
        }
        return sb.toString();
    }

    /**
     * pair.first true means the report is sampled out; pair.second is the sample rate sent with
     * it. Errors are always reported. sampleRule is the rate N of a 1-in-N sample.
     */
    private Pair<Boolean, Integer> checkSampling(boolean checkSample, String sampleRule, int errorCode) {
        // The rate starts at 1. Parse errors, including the exception trim() throws on a null
        // sampleRule, are caught and leave it at 1; values below 1 are raised to 1. Example: "10"
        // gives rate 10, and nextInt(10) returns 0 to 9, so the report is kept only on 0 (about
        // one in ten). pair.first is true in the other nine cases.
        int rate = 1;
        try {
            rate = Math.max(1, Integer.parseInt(sampleRule.trim()));
        } catch (RuntimeException e) {
            // no rule or not a number: no sampling
        }
        // Sampling is skipped when the caller turns it off, when the channel had a non-zero error,
        // or when the rate is 1. The rate is still returned, so the report carries the configured
        // sample value.
        if (!checkSample || errorCode != 0 || rate == 1) {
            return new Pair<>(false, rate);
        }
        return new Pair<>(SAMPLE_RANDOM.nextInt(rate) != 0, rate);
    }

    /**
     * Request-end half of a record. Unlike the long-link half, its runnable wraps everything in a
     * try, so a failure in reportRecord or in any report builder it reaches is logged instead of
     * escaping into the handler.
     */
    public void recordRequestEnd(final String traceId, final RequestDetail detail) {
        // The PMM report runs before the openMonitor and traceId checks, so it does not depend on
        // the monitor switch. It has its own guards on detail.needApiMonitor and traceId.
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
                    // A record created by the long-link half is completed here. Otherwise a new
                    // record is filed with its own expiry timer, and reportRecord decides whether
                    // the long-link half still has to arrive.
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
                    // Runs in both cases. requestDone has just been set, so reportRecord's first
                    // guard passes.
                    reportRecord(RequestRecord);
                } catch (Throwable throwable) {
                    Logger2.error(TAG, "fatal error :requestEnd occur:" + SafeCollections.getMessage(throwable));
                }
            }
        });
    }

    /**
     * Runs only for details flagged needApiMonitor, and independently of openMonitor(). The work
     * is posted, so buildConnectEntries and every read of the detail happen on the handler thread
     * after this returns. Any exception inside is logged at info level, and the rest of that run
     * is skipped.
     */
    public void reportPmm(final String traceId, final RequestDetail detail) {
        if (detail != null && detail.needApiMonitor) {
            if (TextUtils.isEmpty(traceId)) {
                Logger2.error(TAG, "fatal reportPmm ,traceId is null");
                return;
            }
            NetworkHandlerProvider.getHandler().post("RequestTimeCostMonitor#requestEnd", new Runnable() {
                @Override
                public void run() {
                    try {
                        // One index per request, shared by every channel entry logged for it.
                        int index = requestCounter.getAndIncrement();
                        String method = detail.method;
                        long requestTime = detail.requestTime;
                        boolean isH5;
                        // isH5 is true only for the exact source "android_h5". It is passed on in
                        // the isBackupRequest slot.
                        if (!TextUtils.isEmpty(detail.source)) {
                            isH5 = "android_h5".equals(detail.source);
                        } else {
                            isH5 = false;
                        }
                        // Builds the detail's connect entries before they are read. The multi-link
                        // branch walks that list.
                        detail.buildConnectEntries();
                        List<ConnectEntry> entries = detail.connectEntries;
                        // Branch order decides what is logged. multiLink logs one entry per
                        // reportable connect entry. QUIC logs type 6 as the last channel. Long
                        // link with a QUIC attempt logs type 1 as last and type 6 as not last.
                        // Plain long link logs type 1, and any other request logs type 0, which
                        // reportCostByType treats as unsupported.
                        if (detail.multiLink) {
                            int reportedCount;
                            if (entries != null && entries.size() > 0) {
                                Iterator<ConnectEntry> iterator = entries.iterator();
                                reportedCount = 0;
                                // Only entries whose info is flagged needReport are logged.
                                // entry.connected fills the lastChannel slot, which lets
                                // lastChannelCode override that entry's code.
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
                                // The label "unknown" matches no channel type, so
                                // reportConnectCost takes its fallback branch and reports the
                                // detail's channelErrorCode.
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

    /**
     * Logs one entry for one channel of a multi-link request and, in debug mode, dispatches a
     * NetModelItem; nothing is uploaded from here. multiActiveInfo must be the record class
     * matching the label: PnetRecord for pnet, OkhttpRecord for okhttp and enhanceNet. Otherwise
     * the cast throws, reportPmm's catch ends its run, and the remaining entries are not logged.
     */
    private void reportConnectCost(String connectType, RequestDetail requestDetailModel, MultiActiveInfo multiActiveInfo,
            boolean lastChannel, String traceId, String method, boolean isBackupRequest, int hearId, long cost) {
        int pid = getPid();
        String reportApi = TextUtils.isEmpty(requestDetailModel.url) ? "" : UrlUtils2.toReportApi(requestDetailModel.url);
        String exceptionMsg = TextUtils.isEmpty(requestDetailModel.exceptionMsg) ? "" : requestDetailModel.exceptionMsg;
        int statusCode;
        int code;

        long waitConnectCost = 0;
        long sendCost = 0;
        long allCost;
        long executeCost;
        long netCost = 0;
        long svrCost = 0;
        String ipSource;
        String vip;
        String cip = requestDetailModel.clientIp;
        boolean realUseDualNetworkEnhance = false;
        long netId = 0;
        // Spans come only from ordered stamps: a start that is positive and an end that is not
        // earlier, else 0. Example: sendStart 100, sendEnd 400 and serverCost 120 give sendCost
        // 300 and netCost 180. With serverCost 0, netCost stays 300.
        if (multiActiveInfo != null) {
            if (multiActiveInfo.respStart > 0 && multiActiveInfo.respEnd >= multiActiveInfo.respStart) {
                waitConnectCost = multiActiveInfo.respEnd - multiActiveInfo.respStart;
            }

            if (multiActiveInfo.sendStart > 0 && multiActiveInfo.sendEnd >= multiActiveInfo.sendStart) {
                sendCost = multiActiveInfo.sendEnd - multiActiveInfo.sendStart;
            }
            svrCost = multiActiveInfo.serverCost;
            if (sendCost > 0 && svrCost > 0) {
                netCost = sendCost - svrCost;
            } else {
                netCost = sendCost;
            }
            code = multiActiveInfo.statusCode;
            statusCode = multiActiveInfo.statusCode;
            // On the last channel, a non-zero lastChannelCode from the detail replaces code, while
            // statusCode keeps the channel's own value. The log entry therefore shows both.
            if (requestDetailModel.lastChannelCode != 0 && lastChannel) {
                code = requestDetailModel.lastChannelCode;
            }
        } else {
            code = 0;
            statusCode = 0;
        }
        // ipSource and vip default to "0" and "". Only pnet and okhttp records supply real values,
        // and those records also replace reportApi with the URL their channel actually used.
        if (TextUtils.equals(ChannelConstants.ChannelType.titan.getLabel(), connectType)) {
            ipSource = "0";
            vip = "";
        } else if (TextUtils.equals(ChannelConstants.ChannelType.pnet.getLabel(), connectType)) {
            PnetDetailModelItem pnetDetailModel = null;
            if (multiActiveInfo == null) {
                ipSource = "0";
                vip = "";
            } else {
                PnetRecord record = (PnetRecord) multiActiveInfo;
                if (record.pnetDetailModel != null) {
                    pnetDetailModel = record.pnetDetailModel.getLastPnetDetailModel();
                }
                if (pnetDetailModel != null) {
                    ipSource = String.valueOf(pnetDetailModel.dnsType);
                    vip = pnetDetailModel.ip;
                    String u = pnetDetailModel.url;
                    if (!TextUtils.isEmpty(u)) {
                        reportApi = UrlUtils2.toReportApi(u);
                    }
                } else {
                    ipSource = "0";
                    vip = "";
                }
            }
        } else if (TextUtils.equals(ChannelConstants.ChannelType.okhttp.getLabel(), connectType)
                || TextUtils.equals(ChannelConstants.ChannelType.enhanceNet.getLabel(), connectType)) {
            OkhttpRecord record = null;
            if (multiActiveInfo == null) {
                ipSource = "0";
                vip = "";
            } else {
                record = (OkhttpRecord) multiActiveInfo;
                OkhttpRecord.OkhttpItemModel model = record.getItemModel();
                if (model != null) {
                    ipSource = String.valueOf(model.dnsType);
                    vip = model.ip;
                    String u = multiActiveInfo.url;
                    if (!TextUtils.isEmpty(u)) {
                        reportApi = UrlUtils2.toReportApi(u);
                    }
                } else {
                    ipSource = "0";
                    vip = "";
                }
                // enhanceNet sets the dual-network flag and logs the channel's netId. okhttp
                // leaves netId at 0.
                if (TextUtils.equals(ChannelConstants.ChannelType.enhanceNet.getLabel(), connectType)) {
                    realUseDualNetworkEnhance = true;
                    netId = multiActiveInfo.netId;
                }
            }
        } else {
            // Any other label, including the "unknown" used when no entry matched, takes the
            // detail's channelErrorCode as both codes and is logged as unknown.
            Logger2.error("RequestTimeCostMonitor", "not support connectType:%s", connectType);
            code = requestDetailModel.channelErrorCode;
            statusCode = requestDetailModel.channelErrorCode;
            connectType = "unknown";
            ipSource = "0";
            vip = "";
        }
        // 总耗时
        allCost = requestDetailModel.endTime <= 0 || requestDetailModel.startTime <= 0 ? 0
                : requestDetailModel.endTime - requestDetailModel.startTime;
        // 前序耗时
        executeCost = requestDetailModel.executeTime <= 0 || requestDetailModel.startTime <= 0 ? 0
                : requestDetailModel.executeTime - requestDetailModel.startTime;
        // 数据解析花费
        long parseCost;
        // 回调成功耗时
        long callbackCost;
        // A custom callback path reports its own parse cost and callback span. Either way, a span
        // is 0 unless both ends are positive; e.g. start 500 and end 530 give 30.
        if (requestDetailModel.customCallback) {
            parseCost = requestDetailModel.customParseCost;
            callbackCost = requestDetailModel.customCallbackEnd <= 0 || requestDetailModel.customCallbackStart <= 0 ? 0
                    : requestDetailModel.customCallbackEnd - requestDetailModel.customCallbackStart;
        } else {
            parseCost = requestDetailModel.parseCost;
            callbackCost = requestDetailModel.callbackEnd <= 0 || requestDetailModel.callbackStart <= 0 ? 0
                    : requestDetailModel.callbackEnd - requestDetailModel.callbackStart;
        }
        try {
            // Runs only in debug mode and builds a capture item for NetModelDispatcher. Its
            // failures are caught on their own, so the log entry below is still written.
            // isSuccessful means a code from 200 to 299, checked after the lastChannelCode
            // override.
            if (NetModelDispatcher.isDebugMode()) {
                NetModelItem netModelItem = new NetModelItem();
                netModelItem.host = UrlUtils2.getHost(reportApi);
                netModelItem.scheme = UrlUtils2.getScheme(reportApi);
                netModelItem.path = UrlUtils2.getPath(reportApi);
                netModelItem.method = method;
                netModelItem.requestBody = requestDetailModel.requestBody;
                netModelItem.requestHeaderList = requestDetailModel.requestHeaders;
                netModelItem.isSuccessful = code >= 200 && code < 300;
                netModelItem.code = code;
                netModelItem.respBody = requestDetailModel.responseBody;
                netModelItem.respHeaderList = requestDetailModel.responseHeaders;
                netModelItem.requestStartTs = requestDetailModel.requestStartTs;
                netModelItem.allCost = allCost;
                netModelItem.respCost = waitConnectCost;
                netModelItem.netCost = netCost;
                netModelItem.svrCost = svrCost;
                netModelItem.taskId = String.valueOf(hearId);
                netModelItem.traceId = traceId;
                netModelItem.channelType = connectType;
                netModelItem.isH5 = isBackupRequest;
                netModelItem.vip = vip;
                netModelItem.exceptionMsg = exceptionMsg;
                NetModelDispatcher.dispatch(netModelItem);
            }
        } catch (Throwable throwable) {
            Logger2.error("RequestTimeCostMonitor", "create netModelItem error:%s",
                    SafeCollections.getStackTraceString(throwable));
        }

        // requestId stays -1 when no channel info was passed, which marks the fallback entry.
        long okhttpId = -1;
        if (multiActiveInfo != null) {
            okhttpId = multiActiveInfo.requestId;
        }
        // The only output besides the debug item. cost is the requestTime handed over by
        // reportPmm, not a span computed here.
        Logger2.info("RequestTimeCostMonitor", "%d, %d,heraId:%d ,rqId:%d ,lastChannel:%s,channelType:%s ,statusCode:%d,reportCode:%d ,reportApi:%s ,isH5:%s ,method:%s ,netId:%d,"
                + "realUseDualNetwork:%s,allCost:%d,respCost:%d ,netCost:%d ,svrCost:%d "
                + ", executeGap:%d ,jsonParseCost:%d ,callbackGap:%d ,vip:%s, cip:%s ,ipSource:%s,traceId:%s,exceptionMsg:%s",
                pid, cost, hearId, okhttpId, lastChannel, connectType, statusCode, code, reportApi, isBackupRequest,
                method, netId, realUseDualNetworkEnhance,
                allCost, waitConnectCost, netCost, svrCost, executeCost, parseCost, callbackCost, vip, cip, ipSource,
                traceId, exceptionMsg);

    }

    /**
     * Single-link counterpart of reportConnectCost that picks figures by a numeric type instead of
     * a channel record. Type 1 reads the retry detail or, if absent, the pnet detail. Type 6 reads
     * the titan fields. Any other type logs "not support" and uses the detail's errorCode. Like
     * its counterpart, it only logs and optionally dispatches a debug item.
     */
    private void reportCostByType(int connetType, boolean lastChannel, RequestDetail requestDetailModel,
            String traceId, String method, boolean isBackupRequest, int hearId, long cost) {
        int pid = getPid();
        int statusCode;
        int code;
        long allCost;
        long executeCost;
        long parseCost;
        long callbackCost;
        long netCost = 0;
        long svrCost = 0;
        long netId = requestDetailModel.netId;
        String enhanceNetRes = requestDetailModel.enhanceNetRes;
        boolean realUseDualNetworkEnhance = false;
        String channelType = "";
        String ipSource = "0";
        String vip = "";
        String cip = requestDetailModel.clientIp;
        String reportApi = TextUtils.isEmpty(requestDetailModel.url) ? "" : UrlUtils2.toReportApi(requestDetailModel.url);
        String exceptionMsg = TextUtils.isEmpty(requestDetailModel.exceptionMsg) ? "" : requestDetailModel.exceptionMsg;
        long waitConnectCost = 0;
        long sendCost = 0;
        // type 1 goes through okhttp or pnet, type 6 through titan
        if (connetType == 1) {
            // Here both response stamps only need to be positive; their order is not checked, so a
            // reversed pair yields a negative span.
            if (requestDetailModel.pnetRespStart > 0 && requestDetailModel.pnetRespEnd > 0) {
                waitConnectCost = requestDetailModel.pnetRespEnd - requestDetailModel.pnetRespStart;
            }

            RequestDetail.RetryDetailModel retryDetailModel = requestDetailModel.getRetryDetailModel();
            PnetDetailModelItem pnetDetailModel = null;
            if (requestDetailModel.pnetDetailModel != null) {
                pnetDetailModel = requestDetailModel.pnetDetailModel.getLastPnetDetailModel();
            }
            // When both exist, the retry detail takes precedence over the pnet detail, and the
            // channel is then labelled okhttp.
            if (retryDetailModel != null) {
                if (retryDetailModel.sendStart > 0 && retryDetailModel.sendEnd > 0) {
                    sendCost = retryDetailModel.sendEnd - retryDetailModel.sendStart;
                }
                svrCost = retryDetailModel.serverCost;
                if (sendCost > 0 && svrCost > 0) {
                    netCost = sendCost - svrCost;
                } else {
                    netCost = sendCost;
                }
                channelType = "okhttp";
                code = retryDetailModel.statusCode;
                statusCode = retryDetailModel.statusCode;
                if (requestDetailModel.lastChannelCode != 0 && lastChannel) {
                    code = requestDetailModel.lastChannelCode;
                }
                // ipSource is taken only when the DNS host equals the connected host; otherwise it
                // is "0". A null source also becomes "0", and mapLegacyNetCode folds codes 6, 7
                // and 8 to 4.
                String u = TextUtils.equals(retryDetailModel.dnsHost,
                        retryDetailModel.connectHost) ? retryDetailModel.ipSource : "0";
                ipSource = u == null ? "0" : u;
                ipSource = mapLegacyNetCode(ipSource);
                vip = retryDetailModel.ip;
                realUseDualNetworkEnhance = retryDetailModel.realUseDualNetworkEnhance;
            } else if (pnetDetailModel != null) {
                // Pnet path: the send span, minus server cost when both are positive. Example:
                // send 400 with server 150 gives 250. Without a send span netCost stays 0 whatever
                // the server cost.
                netCost = requestDetailModel.pnetSendEnd <= 0 || requestDetailModel.pnetSendStart <= 0 ? 0
                        : requestDetailModel.pnetSendEnd - requestDetailModel.pnetSendStart;
                svrCost = requestDetailModel.pnetServerCost;
                if (netCost > 0 && svrCost > 0) {
                    netCost = netCost - svrCost;
                }

                channelType = "pnet";
                code = requestDetailModel.pnetStatusCode;
                statusCode = requestDetailModel.pnetStatusCode;
                if (requestDetailModel.lastChannelCode != 0 && lastChannel) {
                    code = requestDetailModel.lastChannelCode;
                }
                ipSource = String.valueOf(pnetDetailModel.dnsType);
                vip = pnetDetailModel.ip;
                realUseDualNetworkEnhance = pnetDetailModel.realUseDualNetworkEnhance;
            } else {
                // Neither detail present: both codes are 0 and the channel label stays empty.
                code = 0;
                statusCode = 0;
            }
        } else if (connetType == 6) {

            // Titan path: the response span needs both stamps positive, and server cost is
            // subtracted from the send span only when both are positive.
            channelType = "titan";
            if (requestDetailModel.titanRespStart > 0 && requestDetailModel.titanRespEnd > 0) {
                waitConnectCost = requestDetailModel.titanRespEnd - requestDetailModel.titanRespStart;
            }

            netCost = requestDetailModel.titanSendStart <= 0 || requestDetailModel.titanSendEnd <= 0 ? 0
                    : requestDetailModel.titanSendEnd - requestDetailModel.titanSendStart;
            svrCost = requestDetailModel.titanServerCost;
            if (netCost > 0 && svrCost > 0) {
                netCost = netCost - svrCost;
            }

            code = requestDetailModel.titanStatusCode;
            statusCode = requestDetailModel.titanStatusCode;
            if (requestDetailModel.lastChannelCode != 0 && lastChannel) {
                code = requestDetailModel.lastChannelCode;
            }
        } else {
            // Types other than 1 and 6, such as the 0 passed for unsupported links, report the
            // detail's errorCode with statusCode 0 and label "unknown".
            Logger2.error("RequestTimeCostMonitor", "not support connectType:%s", connetType);
            code = requestDetailModel.errorCode;
            statusCode = 0;
            channelType = "unknown";
        }

        allCost = requestDetailModel.endTime <= 0 || requestDetailModel.startTime <= 0 ? 0
                : requestDetailModel.endTime - requestDetailModel.startTime;
        executeCost = requestDetailModel.executeTime <= 0 || requestDetailModel.startTime <= 0 ? 0
                : requestDetailModel.executeTime - requestDetailModel.startTime;

        if (requestDetailModel.customCallback) {
            parseCost = requestDetailModel.customParseCost;
            callbackCost = requestDetailModel.customCallbackEnd <= 0 || requestDetailModel.customCallbackStart <= 0 ? 0
                    : requestDetailModel.customCallbackEnd - requestDetailModel.customCallbackStart;
        } else {
            parseCost = requestDetailModel.parseCost;
            callbackCost = requestDetailModel.callbackEnd <= 0 || requestDetailModel.callbackStart <= 0 ? 0
                    : requestDetailModel.callbackEnd - requestDetailModel.callbackStart;
        }
        try {
            if (NetModelDispatcher.isDebugMode()) {
                NetModelItem netModelItem = new NetModelItem();
                netModelItem.host = UrlUtils2.getHost(reportApi);
                netModelItem.scheme = UrlUtils2.getScheme(reportApi);
                netModelItem.path = UrlUtils2.getPath(reportApi);
                netModelItem.method = method;
                netModelItem.requestBody = requestDetailModel.requestBody;
                netModelItem.requestHeaderList = requestDetailModel.requestHeaders;
                netModelItem.isSuccessful = code >= 200 && code < 300;
                netModelItem.code = code;
                netModelItem.respBody = requestDetailModel.responseBody;
                netModelItem.respHeaderList = requestDetailModel.responseHeaders;
                netModelItem.requestStartTs = requestDetailModel.requestStartTs;
                netModelItem.allCost = allCost;
                netModelItem.respCost = waitConnectCost;
                netModelItem.netCost = netCost;
                netModelItem.svrCost = svrCost;
                netModelItem.taskId = String.valueOf(hearId);
                netModelItem.traceId = traceId;
                netModelItem.channelType = channelType;
                netModelItem.isH5 = isBackupRequest;
                netModelItem.vip = vip;
                netModelItem.exceptionMsg = exceptionMsg;
                NetModelDispatcher.dispatch(netModelItem);
            }
        } catch (Throwable throwable) {
            Logger2.error("RequestTimeCostMonitor", "create netModelItem error:%s",
                    SafeCollections.getStackTraceString(throwable));
        }

        Logger2.info("RequestTimeCostMonitor", "%d, %d,heraId:%d ,connetType:%s ,statusCode:%d,reportCode:%d ,reportApi:%s ,isH5:%s ,method:%s ,netId:%d,"
                + "enhanceRes:%s,realUseDualNetwork:%s,allCost:%d,respCost:%d ,netCost:%d ,svrCost:%d "
                + ", executeGap:%d ,jsonParseCost:%d ,callbackGap:%d ,vip:%s, cip:%s ,ipSource:%s,traceId:%s,exceptionMsg:%s",
                pid, cost, hearId, channelType, statusCode, code, reportApi, isBackupRequest,
                method, netId, enhanceNetRes, realUseDualNetworkEnhance,
                allCost, waitConnectCost, netCost, svrCost, executeCost, parseCost, callbackCost, vip,
                cip, ipSource, traceId, exceptionMsg);
    }

    /**
     * Reads the process id once and reuses it for every later log entry in this process.
     */
    private int getPid() {
        if (cachedIndex == -1) {
            cachedIndex = Process.myPid();
        }
        return cachedIndex;
    }

    /**
     * Decides whether a record is complete; if so, it removes the record from pendingRecords and
     * then reports it. A record without the request-end half returns untouched. Every branch needs
     * a non-empty detail.traceId, so a record without one is only removed by the delayed clear.
     */
    private void reportRecord(RequestRecord record) {
        if (record == null || !record.requestDone || record.requestDetailModel == null) {
            return;
        }
        List<ChannelInfo> channelInfoList = record.requestDetailModel.channelInfoList;
        ChannelInfo mainChannelInfo = null;
        boolean hasEnableTitan = false;
        // A multi-channel request waits for the long-link half only when an enabled Titan channel
        // is configured. The channel marked main becomes reportApiNew's final channel, or null
        // when none is marked.
        if (record.requestDetailModel.multiChannel) {
            if (channelInfoList != null && SafeCollections.size(channelInfoList) > 0) {
                Iterator<ChannelInfo> it = SafeCollections.iterator(channelInfoList);
                // If several channels are marked main, the last one in list order wins.
                while (it.hasNext()) {
                    ChannelInfo info = it.next();
                    if (info != null) {
                        if (TextUtils.equals(ChannelConstants.ChannelType.titan.getLabel(), info.config.channelType)) {
                            if (info.config.enabled) {
                                hasEnableTitan = true;
                            }
                        }
                        if (info.isMain) {
                            mainChannelInfo = info;
                        }
                    }
                }
            }

            if (hasEnableTitan) {
                if (record.hasCollectedLongLinkTime) {
                    if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                        pendingRecords.remove(record.requestDetailModel.traceId);
                        reportApiNew(record, true, mainChannelInfo, channelInfoList);
                    }
                }
            } else {
                if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                    pendingRecords.remove(record.requestDetailModel.traceId);
                    reportApiNew(record, false, mainChannelInfo, channelInfoList);
                }

            }
        } else if (record.requestDetailModel.viaLongLink
                || (record.requestDetailModel.longLinkFallback && record.requestDetailModel.longLinkAttempted)) {
            // Requests that went over the long link, or fell back after trying it, are reported
            // only once the long-link half has arrived. Until then the record waits, to be
            // completed by recordLongLinkTimeInfo or dropped by the delayed clear.
            if (record.hasCollectedLongLinkTime) {
                if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                    pendingRecords.remove(record.requestDetailModel.traceId);
                    reportCmtv(record);
                }
            }
        } else if (record.requestDetailModel.longLinkAttempted && !record.requestDetailModel.longLinkFallback) {
            // A long-link attempt without fallback is reported at once, with whatever long-link
            // fields exist; if the half has not arrived, these are the record defaults.
            if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                pendingRecords.remove(record.requestDetailModel.traceId);
                reportCmtv(record);
            }
        } else {
            // The debug entry is followed by a normal report through reportCmtv, so the record is
            // still reported, not discarded.
            if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                pendingRecords.remove(record.requestDetailModel.traceId);
                Logger2.debug("RequestTimeCostMonitor", "specail scene,remove and ignore report:%s",
                        record.requestDetailModel.traceId);
                reportCmtv(record);
            }
        }
    }

    /**
     * Expiry for one pending record, posted when the record is created with the monitorLimit
     * current at that moment. If the record was reported and removed in the meantime, the task
     * does nothing. If it is still present, it is removed and logged and, when the AB switch
     * allows, reported as error code 1 with the trace id and the record dump.
     */
    private void scheduleClear(final String traceId) {
        handler.postDelayed("RequestTimeCostMonitor#clearReqeustTimeOutModel", new NoLogRunnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(traceId)) {
                    RequestRecord record = pendingRecords.remove(traceId);
                    if (record != null) {
                        Logger2.error("RequestTimeCostMonitor", "clearReqeustTimeOutModel->traceId:%s", record.traceId);
                        // Two sources for the same switch. Under feature C the lazy flag is used,
                        // with default false; otherwise AbTestManager is asked on each clear, with
                        // true as its second argument.
                        boolean clearReport = OptNetUtils.isFeatureCEnabled() ? clearModelAbTest.getFlag()
                                : AbTestManager.getAbTest().isFlowControl("ab_clearReqeustTimeOutModel_report_marmot",
                                        true);
                        if (clearReport) {
                            Map<String, String> tags = new HashMap<>();
                            SafeCollections.put(tags, "traceId", traceId);
                            SafeCollections.put(tags, "modelMsg", record.toString());
                            // The report style switch picks the builder-based error reporter or
                            // the older event API. Both carry the same module, error code 1 and
                            // tags.
                            if (RequestMonitorHolder.getHelper().useNewReportStyle()) {
                                // 创建错误上报参数
                                ErrorReportParams errorReportParams = new ErrorReportParams.Builder()
                                        .setModule(RequestMonitorHolder.getHelper().getErrorCodeModule().moduleId)
                                        .setErrorCode(1)
                                        .setExtras(tags)
                                        .build();

                                // 上报错误
                                EventTracker.getErrorReporter().report(errorReportParams);
                            } else {
                                EventTracker.newErrorEvent()
                                        .module(RequestMonitorHolder.getHelper().getErrorCodeModule().moduleId)
                                        .errorCode(1)
                                        .payload(tags)
                                        .track();
                            }
                        }
                    }
                }
            }
        }, monitorLimit);
    }

    /**
     * True when the path is one of the configured paths, in which case reportCmtv also sends a
     * report to the path group. Null or empty input gives false.
     */
    private boolean isIgnored(String url) {
        if (!TextUtils.isEmpty(url)) {
            return enableMonitorApiPaths.contains(url);
        }
        return false;
    }

    /**
     * Builds and sends the report for a single-channel request. It fills tags, string extras and
     * long values from the detail and the record's long-link fields, then checks the totals with
     * isWithinLimit. Within budget it sends to the main group, then to host scheduling, the path
     * group and per-link API reports as they apply; over budget it sends only to the bad-case
     * group. In both cases an API error report may follow, then a log entry.
     */
    private void reportCmtv(final RequestRecord data) {
        if (!RequestMonitorHolder.getHelper().openMonitor() || data == null
                || data.requestDetailModel == null) {
            return;
        }
        // Details not flagged needApiMonitor are dropped after an info log entry.
        if (!data.requestDetailModel.needApiMonitor) {
            Logger.info("RequestTimeCostMonitor", "reportCMTV->traceId:%s,ignore this reportCMTV", data.requestDetailModel.traceId);
            return;
        }

        // needReturn requests are reported at most once. The first call sets needReturnReported on
        // the shared detail, and any later call for that detail returns here.
        if (data.requestDetailModel.needReturn && data.requestDetailModel.needReturnReported) {
            Logger.info("RequestTimeCostMonitor", "reportCMTV->traceId:%s,ignore this reportCMTV,because needReturn", data.requestDetailModel.traceId);
            return;
        }

        if (data.requestDetailModel.needReturn) {
            data.requestDetailModel.needReturnReported = true;
        }

        HashMap<String, String> pmmTags = new HashMap<>();
        HashMap<String, String> pmmExtras = new HashMap<>();
        HashMap<String, Long> pmmLongData = new HashMap<>();

        // A missing organisation appears as "-". The custom timeout is the quick-call or the
        // normal value depending on isQuickCall, and "-" when it is not positive or the record has
        // no trace id.
        String chiruOrg = !TextUtils.isEmpty(data.requestDetailModel.chiruOrg) ? data.requestDetailModel.chiruOrg : "-";
        String customTimeout = "-";
        if (!TextUtils.isEmpty(data.traceId)) {
            if (!data.requestDetailModel.isQuickCall) {
                if (data.requestDetailModel.customTimeout > 0) {
                    customTimeout = String.valueOf(data.requestDetailModel.customTimeout);
                }
            } else {
                if (data.requestDetailModel.quickCallCustomTimeout > 0) {
                    customTimeout = String.valueOf(data.requestDetailModel.quickCallCustomTimeout);
                }
            }
        }
        // v_validReport is 0 for requests marked verifyAuthRetry and 1 otherwise.
        boolean isRetry = data.requestDetailModel.verifyAuthRetry;
        long validReport = (isRetry == true ? 0 : 1);

        // Both sources of short-link figures are read once: the last retry detail and the last
        // pnet item. Later branches prefer the retry detail.
        RequestDetail.RetryDetailModel retryDetail = data.requestDetailModel.getLastRetryDetail();
        PnetDetailModelItem pnetDetailModelItem = data.requestDetailModel.pnetDetailModel != null ? data.requestDetailModel.pnetDetailModel.getLastPnetDetailModel() : null;

        // The end state is either sampled now or taken from the pnet item, and the pnet path also
        // overwrites the start state. These writes land in the shared detail, and the short-link
        // foreground check below reads them.
        if (data.requestDetailModel.useCurrentEndState) {
            data.requestDetailModel.endForeground = isForeground3() ? "1" : "0";
            data.requestDetailModel.endNet = getNetworkType();
        } else if (pnetDetailModelItem != null) {
            data.requestDetailModel.endForeground = pnetDetailModelItem.endForeground ? "1" : "0";
            data.requestDetailModel.endNet = getNetworkName(pnetDetailModelItem.endNettype);

            data.requestDetailModel.startForeground = pnetDetailModelItem.startForeground ? "1" : "0";
            data.requestDetailModel.startNet = getNetworkName(pnetDetailModelItem.startNettype);
        }

        long callback2UiDuration;
        long entryAndHandleRespGap = 0l;
        // Each gap needs both stamps positive, else it is 0; e.g. handle-resp at 1000 and callback
        // at 1040 give 40. isQuickCall selects which gap becomes v_handleresp_callback_gap.
        if (data.requestDetailModel.hcCallbackTime > 0 && data.requestDetailModel.hcHandleRespTime > 0) {
            entryAndHandleRespGap = data.requestDetailModel.hcCallbackTime - data.requestDetailModel.hcHandleRespTime;
        }

        long quickCallHandleRespGap = 0L;
        if (data.requestDetailModel.qcCallbackTime > 0 && data.requestDetailModel.qcHandleRespTime > 0) {
            quickCallHandleRespGap = data.requestDetailModel.qcCallbackTime - data.requestDetailModel.qcHandleRespTime;
        }

        long pnetHandleRespGap = 0L;
        if (data.requestDetailModel.pnetCallbackTime > 0 && data.requestDetailModel.pnetHandleRespTime > 0) {
            pnetHandleRespGap = data.requestDetailModel.pnetCallbackTime - data.requestDetailModel.pnetHandleRespTime;
        }

        long prehandleExecuteGap = 0L;
        if (data.requestDetailModel.startTime > 0 && data.requestDetailModel.executeTime > 0) {
            prehandleExecuteGap = data.requestDetailModel.executeTime - data.requestDetailModel.startTime;
        }

        if (!data.requestDetailModel.isQuickCall) {
            callback2UiDuration = entryAndHandleRespGap;
        } else {
            callback2UiDuration = quickCallHandleRespGap;
        }

        if (data.requestDetailModel.isQuickCall) {
            callback2UiDuration = quickCallHandleRespGap;
        }

        long entryJsonTime = 0l;
        if (data.requestDetailModel.callbackStartTime > 0 && data.requestDetailModel.callbackEndTime > 0) {
            entryJsonTime = data.requestDetailModel.callbackEndTime - data.requestDetailModel.callbackStartTime;
        }

        // JSON parse cost follows the same quick-call switch as the callback gap.
        long jsonTime = data.requestDetailModel.isQuickCall ? data.requestDetailModel.qcParseJsonCost : data.requestDetailModel.hcParseJsonCost;

        // Total request time from start to finish, 0 if either stamp is missing; e.g. 1000 and
        // 1350 give 350. It picks the log level, gates the model dump and, through v_totalcost,
        // feeds isWithinLimit.
        long totalCost = 0;
        if (data.requestDetailModel.startTime > 0 && data.requestDetailModel.finishTime > 0) {
            totalCost = data.requestDetailModel.finishTime - data.requestDetailModel.startTime;
        }

        // Pre-handle time runs from start to the end of pre-handling.
        long prehandle = 0;
        if (data.requestDetailModel.startTime > 0 && data.requestDetailModel.preHandleEndTime > 0) {
            prehandle = data.requestDetailModel.preHandleEndTime - data.requestDetailModel.startTime;
        }
        long _wrapSignCost = 0;
        long _antitoken_cost = 0;

        long llTotalCost = 0;
        long llPrecheckCost = 0;
        long llImpTotalCost = 0;
        long llOnTaskEndCost = 0;
        long llCheckResultCost = 0;
        long slTotalCost = 0;
        long slPrecheckCost = 0;
        long llToSlCost = 0;

        // llTotalCost is also written into the record. The long-link branch and the final
        // v_LL_totalcost value both read it from there.
        if (data.requestDetailModel.llStartTime > 0 && data.requestDetailModel.llEndTime > 0) {
            llTotalCost = data.requestDetailModel.llEndTime - data.requestDetailModel.llStartTime;
            data.llTotalCost = llTotalCost;
        }

        // Long-link stages, each computed only when both stamps are positive: precheck from LL
        // start, implementation span, task end after implementation end, and check-result from
        // task end to LL end.
        if (data.requestDetailModel.llStartTime > 0 && data.requestDetailModel.llPrecheckEndTime > 0) {
            llPrecheckCost = data.requestDetailModel.llPrecheckEndTime - data.requestDetailModel.llStartTime;
        }

        if (data.requestDetailModel.llImpStartTime > 0 && data.requestDetailModel.llImpEndTime > 0) {
            llImpTotalCost = data.requestDetailModel.llImpEndTime - data.requestDetailModel.llImpStartTime;
        }

        if (data.requestDetailModel.llTaskEndTime > 0 && data.requestDetailModel.llImpEndTime > 0) {
            llOnTaskEndCost = data.requestDetailModel.llTaskEndTime - data.requestDetailModel.llImpEndTime;
        }

        if (data.requestDetailModel.llTaskEndTime > 0 && data.requestDetailModel.llEndTime > 0) {
            llCheckResultCost = data.requestDetailModel.llEndTime - data.requestDetailModel.llTaskEndTime;
        }

        if (data.requestDetailModel.slStartTime > 0 && data.requestDetailModel.slEndTime > 0) {
            slTotalCost = data.requestDetailModel.slEndTime - data.requestDetailModel.slStartTime;
        }

        if (data.requestDetailModel.slStartTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
            slPrecheckCost = data.requestDetailModel.slPrecheckEndTime - data.requestDetailModel.slStartTime;
        }

        // Gap from the long-link end to the short-link start. It is negative if the short link
        // started before the long link ended.
        if (data.requestDetailModel.llEndTime > 0 && data.requestDetailModel.slStartTime > 0) {
            llToSlCost = data.requestDetailModel.slStartTime - data.requestDetailModel.llEndTime;
        }

        long wrapSignCount = 0;
        long antitoken_count = 0;

        // Signing and anti-token costs and counts add up the main request, its extra step and
        // every retry. Example: main used, extra unused, and two retries of which one used give a
        // count of 2. A failure partway keeps the sums gathered so far.
        try {
            _antitoken_cost = data.requestDetailModel.extraAntiTokenCost + data.requestDetailModel.antiTokenCost;
            _wrapSignCost = data.requestDetailModel.extraWrapSignCost + data.requestDetailModel.wrapSignCost;

            if (data.requestDetailModel.retryDetails != null && data.requestDetailModel.retryDetails.size() > 0) {

                for (RequestDetail.RetryDetailModel wrapSignRetryDetail : data.requestDetailModel.retryDetails) {
                    if (wrapSignRetryDetail != null) {
                        _antitoken_cost += wrapSignRetryDetail.antiTokenCost;
                        _wrapSignCost += wrapSignRetryDetail.wrapSignCost;
                        if (wrapSignRetryDetail.antiTokenUsed) {
                            antitoken_count++;
                        }
                        if (wrapSignRetryDetail.wrapSignUsed) {
                            wrapSignCount++;
                        }
                    }
                }
            }

            if (data.requestDetailModel.antiTokenUsed) {
                antitoken_count++;
            }
            if (data.requestDetailModel.extraAntiTokenUsed) {
                antitoken_count++;
            }
            if (data.requestDetailModel.wrapSignUsed) {
                wrapSignCount++;
            }
            if (data.requestDetailModel.extraWrapSignUsed) {
                wrapSignCount++;
            }
        } catch (Throwable throwable) {
            Logger.error("RequestTimeCostMonitor", "fill wrapsign,antitoken cost error:" + SafeCollections.getStackTraceString(throwable));
        }

        // 短链接各阶段耗时: 来自重试明细或 pnet 明细
        int slErrorCode;
        long _dnsTime;
        long _sendTime;
        long _recvTime;
        long _transferTime;
        long _connTotal;
        long _sslTime;
        long _tcpTime;
        boolean realUseDualNetworkEnhance;
        // Short-link phase times come from the last retry detail if present, else from the pnet
        // item, else they are all 0. The retry path derives spans from pairs of stamps, while the
        // pnet path takes finished costs, including connTotal.
        if (retryDetail != null) {
            slErrorCode = retryDetail.errorCode != 0 ? retryDetail.errorCode : data.requestDetailModel.bizCode;
            _dnsTime = 0L;
            if (retryDetail.dnsEndTime > 0 && retryDetail.dnsStartTime > 0) {
                _dnsTime = retryDetail.dnsEndTime - retryDetail.dnsStartTime;
            }
            long sendBodyTime = 0L;
            if (retryDetail.sendBodyEndTime > 0 && retryDetail.sendBodyStartTime > 0) {
                sendBodyTime = retryDetail.sendBodyEndTime - retryDetail.sendBodyStartTime;
            }
            // Send time adds the header and body spans, each counted only when both of its stamps
            // are positive.
            long sendHeaderTime = retryDetail.sendHeaderEndTime > 0 && retryDetail.sendHeaderStartTime > 0
                    ? retryDetail.sendHeaderEndTime - retryDetail.sendHeaderStartTime : 0L;
            _sendTime = sendHeaderTime + sendBodyTime;
            _recvTime = 0L;
            if (retryDetail.recvEndTime > 0 && retryDetail.recvStartTime > 0) {
                _recvTime = retryDetail.recvEndTime - retryDetail.recvStartTime;
            }
            _transferTime = 0L;
            if (retryDetail.transferEndTime > 0 && retryDetail.transferStartTime > 0) {
                _transferTime = retryDetail.transferEndTime - retryDetail.transferStartTime;
            }
            _sslTime = 0L;
            if (retryDetail.tlsEndTime > 0 && retryDetail.tlsStartTime > 0) {
                _sslTime = retryDetail.tlsEndTime - retryDetail.tlsStartTime;
            }
            // TCP time excludes TLS. Example: connect start 100, TLS 80 ms and connect end 240
            // give 60. connectEndTime is preferred; without it connectFinishTime is used, and with
            // neither TCP time is 0.
            long connectTime = 0L;
            if (retryDetail.connectFinishTime > 0 && retryDetail.connectStartTime > 0) {
                connectTime = retryDetail.connectFinishTime - retryDetail.connectStartTime - _sslTime;
            }
            _tcpTime = retryDetail.connectEndTime > 0 && retryDetail.connectStartTime > 0
                    ? retryDetail.connectEndTime - retryDetail.connectStartTime - _sslTime : connectTime;
            realUseDualNetworkEnhance = retryDetail.realUseDualNetworkEnhance;
            // On the retry path _connTotal starts at 0 and is later set from the network span
            // inside the short-link branches.
            _connTotal = 0L;
        } else if (pnetDetailModelItem != null) {
            slErrorCode = pnetDetailModelItem.err;
            _dnsTime = pnetDetailModelItem.dnsCost;
            _sendTime = pnetDetailModelItem.sendCost;
            _recvTime = pnetDetailModelItem.recvBodyCost;
            _transferTime = pnetDetailModelItem.transferCost;
            _connTotal = pnetDetailModelItem.connTotal;
            _sslTime = pnetDetailModelItem.tlsCost;
            _tcpTime = pnetDetailModelItem.tcpCost;
            realUseDualNetworkEnhance = pnetDetailModelItem.realUseDualNetworkEnhance;
        } else {
            _dnsTime = 0L;
            _sendTime = 0L;
            _tcpTime = 0L;
            _recvTime = 0L;
            _transferTime = 0L;
            _connTotal = 0L;
            _sslTime = 0L;
            slErrorCode = 0;
            realUseDualNetworkEnhance = false;
        }

        String linkType;
        String retCode;
        String channelHost = "";
        long impTotal = 0;
        long handleRespCost = 0;
        long _sendSize = 0;
        long _recvSize = 0;
        long _netTransfer = 0;
        long port = 0, proxyPort = 0;
        long slImpTotalCost = 0;
        long slCheckResultCost = 0;
        long nativeTotalCost = 0;
        long svrTime = 0;
        long netTime = 0;
        long sslCost = 0;
        long tcpCost = 0;
        long slDnsTime = 0;

        String is_chunked = "0";
        String is_use_proxy = "0";

        String cname = "";
        String httpVersion = "";
        String proxy_type = "";
        String proxy_host = "";
        String is_valid_ip_match = "1";

        String cacheStateGslb = "0";
        String cacheStateHttpDns = "0";

        String url = "";
        String scheme = "";
        String host = "";
        String foreground = "";
        String linkReuse = "0";
        String reuseTls = "0";
        String path = "";
        String ipType = "0";
        String method = "";
        String isMultiSet = "0";
        String vIpAddress = "";
        String netType = "";
        int innerRetryCount = -1;
        boolean requestSentAndRetry = false;

        // linkType has four characters: a first '1' means the long link carried the request, a
        // second '1' the short link. "0100" is short only, "1000" long only, "1100" short after
        // trying long, and "0000" neither. isWithinLimit, the API reports and reportHostSchedule
        // all read these positions.
        if (data.requestDetailModel.useShortLink && !data.requestDetailModel.triedLongLink) {
            linkType = "0100";

            channelHost = data.requestDetailModel.channelHost;
            // responseCode -1 means no code was received, so retCode comes from the inner error:
            // the retry error code (or bizCode when that is 0), or the pnet error. Codes above
            // 50000 are negated, e.g. 50012 becomes "-50012", while 404 stays "404".
            if (data.requestDetailModel.responseCode == -1) {
                if (retryDetail != null) {
                    retCode = "" + (retryDetail.errorCode != 0 ? retryDetail.errorCode : data.requestDetailModel.bizCode);
                } else if (pnetDetailModelItem != null) {
                    retCode = "" + pnetDetailModelItem.err;
                } else {
                    retCode = "";
                }
            } else {
                if (data.requestDetailModel.responseCode > 50000) {
                    retCode = "" + data.requestDetailModel.responseCode * -1;
                } else {
                    retCode = "" + data.requestDetailModel.responseCode;
                }
            }

            // Implementation time runs from pre-handle end to short-link end; response handling
            // runs from short-link end to finish.
            if (data.requestDetailModel.preHandleEndTime > 0 && data.requestDetailModel.slEndTime > 0) {
                impTotal = data.requestDetailModel.slEndTime - data.requestDetailModel.preHandleEndTime;
            }

            if (data.requestDetailModel.slEndTime > 0 && data.requestDetailModel.finishTime > 0) {
                handleRespCost = data.requestDetailModel.finishTime - data.requestDetailModel.slEndTime;
            }

            isMultiSet = data.requestDetailModel.isMultiSet;
            cacheStateGslb = data.requestDetailModel.cacheStateGslb;
            cacheStateHttpDns = data.requestDetailModel.cacheStateHttpDns;

            if (retryDetail != null) {
                vIpAddress = retryDetail.vip;
                svrTime = retryDetail.serverCost;
                _sendSize = retryDetail.sendSize;
                _recvSize = retryDetail.recvSize;

                netType = data.requestDetailModel.endNet;
                // Foreground is "1" only when both the start and end state were foreground. The
                // end state was written earlier in this method.
                if (TextUtils.equals("1", data.requestDetailModel.startForeground) && TextUtils.equals("1", data.requestDetailModel.endForeground)) {
                    foreground = "1";
                } else {
                    foreground = "0";
                }
                ipType = mapLegacyNetCode(retryDetail.ipType);
                // validIptype
                if (!TextUtils.isEmpty(retryDetail.expectedIpType) && !TextUtils.isEmpty(retryDetail.actualIpType) && !TextUtils.equals(retryDetail.expectedIpType, retryDetail.actualIpType)) {
                    // There is a mismatch only when both the expected and actual types are present
                    // and differ. An absent actual type still sets linkReuse to "1" below.
                    is_valid_ip_match = "0";
                }
                if (TextUtils.equals(is_valid_ip_match, "0") || TextUtils.isEmpty(retryDetail.actualIpType)) {
                    linkReuse = "1";
                }
                // Short-link implementation time runs from the precheck end to the network end;
                // check-result runs from the network end to the short-link end.
                if (retryDetail.networkEndTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
                    slImpTotalCost = retryDetail.networkEndTime - data.requestDetailModel.slPrecheckEndTime;
                }
                if (retryDetail.networkStartTime > 0 && retryDetail.networkEndTime > 0) {
                    _connTotal = retryDetail.networkEndTime - retryDetail.networkStartTime;
                }
                if (data.requestDetailModel.slEndTime > 0 && retryDetail.networkEndTime > 0) {
                    slCheckResultCost = data.requestDetailModel.slEndTime - retryDetail.networkEndTime;
                }
                // Network time is the connection span minus DNS, TLS, TCP and server time.
                // Example: 500 - 40 - 80 - 60 - 200 gives 120. It goes negative when the parts
                // exceed the span.
                netTime = _connTotal - _dnsTime - _sslTime - _tcpTime - svrTime;
                innerRetryCount = retryDetail.innerRetryCount;
                requestSentAndRetry = retryDetail.requestSentAndRetry;

                // URL parse errors are only logged; scheme, host, path and url then stay empty and
                // go into the report that way.
                try {
                    if (!TextUtils.isEmpty(retryDetail.url)) {
                        URI fullUrl = new URI(retryDetail.url);
                        scheme = fullUrl.getScheme();
                        host = fullUrl.getHost();
                        path = fullUrl.getPath();
                        url = retryDetail.url;
                    } else {
                        Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", data.requestDetailModel.traceId);
                    }
                } catch (Throwable throwable) {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
                }
            } else if (pnetDetailModelItem != null) {
                // Pnet path: server and native totals come from the detail, while sizes, reuse
                // flags and ip come from the item.
                vIpAddress = pnetDetailModelItem.ip;
                svrTime = data.requestDetailModel.pnetServerCost;
                nativeTotalCost = data.requestDetailModel.pnetNativeTotalCost;
                _sendSize = pnetDetailModelItem.sendSize;
                _recvSize = pnetDetailModelItem.recvSize;

                netType = data.requestDetailModel.endNet;

                if (TextUtils.equals("1", data.requestDetailModel.startForeground) && TextUtils.equals("1", data.requestDetailModel.endForeground)) {
                    foreground = "1";
                } else {
                    foreground = "0";
                }
                // The pnet DNS type is used directly as the ip type, without the 6/7/8 folding
                // applied to retry details.
                ipType = intToString(pnetDetailModelItem.dnsType);
                if (pnetDetailModelItem.isReuseConn) {
                    linkReuse = "1";
                }
                if (pnetDetailModelItem.isReuseTls) {
                    reuseTls = "1";
                }
                if (data.requestDetailModel.slImpEndTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
                    slImpTotalCost = data.requestDetailModel.slImpEndTime - data.requestDetailModel.slPrecheckEndTime;
                }
                if (data.requestDetailModel.slEndTime > 0 && data.requestDetailModel.slImpEndTime > 0) {
                    slCheckResultCost = data.requestDetailModel.slEndTime - data.requestDetailModel.slImpEndTime;
                }

                // Same formula as the retry path, but here _connTotal is the pnet item's connTotal
                // read earlier.
                netTime = _connTotal - _dnsTime - _sslTime - _tcpTime - svrTime;

                if (data.requestDetailModel.pnetDetailModel != null) {
                    innerRetryCount = data.requestDetailModel.pnetDetailModel.innerRetryCount;
                    requestSentAndRetry = data.requestDetailModel.pnetDetailModel.requestSentAndRetry;

                }
                // Beyond the URL parts, the pnet item supplies method, cname, port, proxy and
                // chunked details, all read only when its URL is non-empty.
                try {
                    if (!TextUtils.isEmpty(pnetDetailModelItem.url)) {
                        URI fullUrl = new URI(pnetDetailModelItem.url);
                        scheme = fullUrl.getScheme();
                        host = fullUrl.getHost();
                        path = fullUrl.getPath();
                        method = pnetDetailModelItem.method;
                        cname = pnetDetailModelItem.cname;
                        port = pnetDetailModelItem.port;

                        if (pnetDetailModelItem.isChunked) {
                            is_chunked = "1";
                        }

                        httpVersion = pnetDetailModelItem.httpVersion;

                        if (pnetDetailModelItem.isUseProxy) {
                            is_use_proxy = "1";
                        }
                        proxy_type = pnetDetailModelItem.proxyType;
                        proxy_host = pnetDetailModelItem.proxyHost;
                        proxyPort = pnetDetailModelItem.proxyPort;

                        url = pnetDetailModelItem.url;
                    } else {
                        Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", data.requestDetailModel.traceId);
                    }
                } catch (Throwable throwable) {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
                }

            }
            // Copied into the variables the report keys use. On the long-link branch they stay 0.
            sslCost = _sslTime;
            slDnsTime = _dnsTime;
            tcpCost = _tcpTime;
            _netTransfer = netTime;
        } else if (data.requestDetailModel.useLongLink) {
            // Long link: every value comes from the record's long-link half. The detail's
            // llChannelHost is overwritten with the record's value, and with responseCode -1
            // retCode is the t_report_code string.
            linkType = "1000";
            data.requestDetailModel.llChannelHost = data.llChannelHost;
            channelHost = data.llChannelHost;
            if (data.requestDetailModel.responseCode == -1) {
                retCode = "" + data.reportCode;
            } else {
                if (data.requestDetailModel.responseCode > 50000) {
                    retCode = "" + data.requestDetailModel.responseCode * -1;
                } else {
                    retCode = "" + data.requestDetailModel.responseCode;
                }
            }

            vIpAddress = data.llVip;
            svrTime = data.llSvrCost;
            netTime = data.llNetTransfer;
            _sendSize = data.llSendSize;
            _recvSize = data.llRecvSize;
            foreground = data.llForeground;
            netType = data.llNet;
            ipType = data.llIpType;
            try {
                if (!TextUtils.isEmpty(data.requestDetailModel.llUrl)) {
                    URI fullUrl = new URI(data.requestDetailModel.llUrl);
                    scheme = fullUrl.getScheme();
                    // Host is the long-link API host, not the host parsed from the URL.
                    host = data.llApiHost;
                    path = fullUrl.getPath();
                    url = data.requestDetailModel.llUrl;
                } else {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:longlink,traceId:%s t_url is null", data.requestDetailModel.traceId);
                }
            } catch (Throwable throwable) {
                Logger.error("RequestTimeCostMonitor", "reportCMTV:longlink,traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
            }

            // 长链接特殊处理
            if (data.requestDetailModel.llEndTime > 0 && data.requestDetailModel.preHandleEndTime > 0) {
                // Spans on this path end at the long-link end instead of the short-link end.
                impTotal = data.requestDetailModel.llEndTime - data.requestDetailModel.preHandleEndTime;
            }

            if (data.requestDetailModel.llEndTime > 0 && data.requestDetailModel.finishTime > 0) {
                handleRespCost = data.requestDetailModel.finishTime - data.requestDetailModel.llEndTime;
            }

            isMultiSet = data.llIsMultiSet;
            cacheStateGslb = data.llCacheStateGslb;
            cacheStateHttpDns = data.llCacheStateHttpDns;
            // Writes the value computed above back into the record, which is 0 when the stamps
            // were missing. Phase times are zeroed because no DNS, TCP or TLS split is recorded
            // for the long link.
            llTotalCost = data.llTotalCost = llTotalCost;
            _sendTime = 0;
            _tcpTime = 0;
            _dnsTime = 0;
            _recvTime = 0;
            _sslTime = 0;
        } else if (data.requestDetailModel.useShortLink && data.requestDetailModel.triedLongLink) {
            // Short link after a long-link attempt. Extraction here mirrors the short-only branch,
            // so a change to one usually needs the same change in the other.
            linkType = "1100";

            channelHost = data.requestDetailModel.channelHost;

            if (data.requestDetailModel.responseCode == -1) {
                if (retryDetail != null) {
                    retCode = "" + (retryDetail.errorCode != 0 ? retryDetail.errorCode : data.requestDetailModel.bizCode);
                } else if (pnetDetailModelItem != null) {
                    retCode = "" + pnetDetailModelItem.err;
                } else {
                    retCode = "";
                }
            } else {
                if (data.requestDetailModel.responseCode > 50000) {
                    retCode = "" + data.requestDetailModel.responseCode * -1;
                } else {
                    retCode = "" + data.requestDetailModel.responseCode;
                }
            }

            if (data.requestDetailModel.preHandleEndTime > 0 && data.requestDetailModel.slEndTime > 0) {
                impTotal = data.requestDetailModel.slEndTime - data.requestDetailModel.preHandleEndTime;
            }

            if (data.requestDetailModel.slEndTime > 0 && data.requestDetailModel.finishTime > 0) {
                handleRespCost = data.requestDetailModel.finishTime - data.requestDetailModel.slEndTime;
            }

            isMultiSet = data.requestDetailModel.isMultiSet;
            cacheStateGslb = data.requestDetailModel.cacheStateGslb;
            cacheStateHttpDns = data.requestDetailModel.cacheStateHttpDns;

            if (retryDetail != null) {
                vIpAddress = retryDetail.vip;
                svrTime = retryDetail.serverCost;
                _sendSize = retryDetail.sendSize;
                _recvSize = retryDetail.recvSize;

                if (TextUtils.equals("1", data.requestDetailModel.startForeground) && TextUtils.equals("1", data.requestDetailModel.endForeground)) {
                    foreground = "1";
                } else {
                    foreground = "0";
                }
                netType = data.requestDetailModel.endNet;
                ipType = mapLegacyNetCode(retryDetail.ipType);
                // validIptype
                if (!TextUtils.isEmpty(retryDetail.expectedIpType) && !TextUtils.isEmpty(retryDetail.actualIpType) && !TextUtils.equals(retryDetail.expectedIpType, retryDetail.actualIpType)) {
                    is_valid_ip_match = "0";
                }
                if (TextUtils.equals(is_valid_ip_match, "0") || TextUtils.isEmpty(retryDetail.actualIpType)) {
                    linkReuse = "1";
                }
                if (retryDetail.networkEndTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
                    slImpTotalCost = retryDetail.networkEndTime - data.requestDetailModel.slPrecheckEndTime;
                }
                if (retryDetail.networkStartTime > 0 && retryDetail.networkEndTime > 0) {
                    _connTotal = retryDetail.networkEndTime - retryDetail.networkStartTime;
                }
                if (data.requestDetailModel.slEndTime > 0 && retryDetail.networkEndTime > 0) {
                    slCheckResultCost = data.requestDetailModel.slEndTime - retryDetail.networkEndTime;
                }
                netTime = _connTotal - _dnsTime - _sslTime - _tcpTime - svrTime;
                innerRetryCount = retryDetail.innerRetryCount;
                requestSentAndRetry = retryDetail.requestSentAndRetry;

                try {
                    if (!TextUtils.isEmpty(retryDetail.url)) {
                        URI fullUrl = new URI(retryDetail.url);
                        scheme = fullUrl.getScheme();
                        host = fullUrl.getHost();
                        path = fullUrl.getPath();

                        url = retryDetail.url;
                    } else {
                        Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", data.requestDetailModel.traceId);
                    }
                } catch (Throwable throwable) {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
                }
            } else if (pnetDetailModelItem != null) {
                vIpAddress = pnetDetailModelItem.ip;
                svrTime = data.requestDetailModel.pnetServerCost;
                nativeTotalCost = data.requestDetailModel.pnetNativeTotalCost;
                _sendSize = pnetDetailModelItem.sendSize;
                _recvSize = pnetDetailModelItem.recvSize;

                netType = data.requestDetailModel.endNet;

                if (TextUtils.equals("1", data.requestDetailModel.startForeground) && TextUtils.equals("1", data.requestDetailModel.endForeground)) {
                    foreground = "1";
                } else {
                    foreground = "0";
                }
                ipType = intToString(pnetDetailModelItem.dnsType);
                if (pnetDetailModelItem.isReuseConn) {
                    linkReuse = "1";
                }
                if (pnetDetailModelItem.isReuseTls) {
                    reuseTls = "1";
                }
                if (data.requestDetailModel.slImpEndTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
                    slImpTotalCost = data.requestDetailModel.slImpEndTime - data.requestDetailModel.slPrecheckEndTime;
                }
                if (data.requestDetailModel.slEndTime > 0 && data.requestDetailModel.slImpEndTime > 0) {
                    slCheckResultCost = data.requestDetailModel.slEndTime - data.requestDetailModel.slImpEndTime;
                }

                netTime = _connTotal - _dnsTime - _sslTime - _tcpTime - svrTime;

                if (data.requestDetailModel.pnetDetailModel != null) {
                    innerRetryCount = data.requestDetailModel.pnetDetailModel.innerRetryCount;
                    requestSentAndRetry = data.requestDetailModel.pnetDetailModel.requestSentAndRetry;
                }

                try {
                    if (!TextUtils.isEmpty(pnetDetailModelItem.url)) {
                        URI fullUrl = new URI(pnetDetailModelItem.url);
                        scheme = fullUrl.getScheme();
                        host = fullUrl.getHost();
                        path = fullUrl.getPath();
                        method = pnetDetailModelItem.method;
                        cname = pnetDetailModelItem.cname;

                        port = pnetDetailModelItem.port;

                        if (pnetDetailModelItem.isChunked) {
                            is_chunked = "1";
                        }

                        httpVersion = pnetDetailModelItem.httpVersion;

                        if (pnetDetailModelItem.isUseProxy) {
                            is_use_proxy = "1";
                        }
                        proxy_type = pnetDetailModelItem.proxyType;
                        proxy_host = pnetDetailModelItem.proxyHost;
                        proxyPort = pnetDetailModelItem.proxyPort;

                        url = pnetDetailModelItem.url;
                    } else {
                        Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", data.requestDetailModel.traceId);
                    }
                } catch (Throwable throwable) {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
                }
            }
            sslCost = _sslTime;
            slDnsTime = _dnsTime;
            tcpCost = _tcpTime;
            _netTransfer = netTime;
        } else {
            // Neither link: only URL parts and the raw response code are set, without the -1 or
            // above-50000 handling. The DNS time moves to slDnsTime and _dnsTime is cleared, so
            // v_dns_cost reads 0 while v_SL_dns keeps the value.
            linkType = "0000";

            retCode = "" + data.requestDetailModel.responseCode;
            try {
                if (!TextUtils.isEmpty(data.requestDetailModel.url)) {
                    URI fullUrl = new URI(data.requestDetailModel.url);
                    scheme = fullUrl.getScheme();
                    host = fullUrl.getHost();
                    path = fullUrl.getPath();
                    url = data.requestDetailModel.url;
                } else {
                    Logger.error("RequestTimeCostMonitor", "linkType:0000 reportCMTV:traceId:%s f_url is null", data.requestDetailModel.traceId);
                }
            } catch (Throwable throwable) {
                Logger.error("RequestTimeCostMonitor", " reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
            }
            Logger.info("RequestTimeCostMonitor", "linktype:0000 path:%s", path);
            slDnsTime = _dnsTime;
            _dnsTime = 0;
        }

        // Fixed tags go in first; extTagMap entries follow and overwrite any fixed tag with the
        // same key.
        SafeCollections.put(pmmTags, "t_linktype", linkType);
        SafeCollections.put(pmmTags, "t_error", retCode);
        SafeCollections.put(pmmTags, "t_scheme", scheme);
        SafeCollections.put(pmmTags, "t_host", host);
        SafeCollections.put(pmmTags, "t_foreground", foreground);
        SafeCollections.put(pmmTags, "t_net", netType);
        SafeCollections.put(pmmTags, "t_iptype", ipType);
        SafeCollections.put(pmmTags, "t_match_enhance_condition", data.requestDetailModel.matchEnhanceCondition);

        try {
            if (data.requestDetailModel.extTagMap != null && !data.requestDetailModel.extTagMap.isEmpty()) {
                pmmTags.putAll(data.requestDetailModel.extTagMap);
            }
        } catch (Throwable e) {
            Logger.info("RequestTimeCostMonitor", "putall error:" + SafeCollections.getStackTraceString(e));
        }

        // t_ipv6 classifies the chosen vip: "1" for IPv6, "0" for IPv4, and "-" for an empty or
        // unrecognised value.
        if (!TextUtils.isEmpty(vIpAddress)) {
            if (IpUtils.isIpv6(vIpAddress)) {
                SafeCollections.put(pmmTags, "t_ipv6", "1");
            } else if (IpUtils.isIpv4(vIpAddress)) {
                SafeCollections.put(pmmTags, "t_ipv6", "0");
            } else {
                SafeCollections.put(pmmTags, "t_ipv6", "-");
            }
        } else {
            SafeCollections.put(pmmTags, "t_ipv6", "-");
        }

        SafeCollections.put(pmmExtras, "f_custom_timeout", customTimeout);
        SafeCollections.put(pmmExtras, "f_chiru_org", chiruOrg);
        SafeCollections.put(pmmExtras, "f_channel_host", channelHost);
        SafeCollections.put(pmmExtras, "f_LL_host", data.llHost);
        SafeCollections.put(pmmExtras, "f_url", url);
        SafeCollections.put(pmmExtras, "f_method", data.requestDetailModel.method);
        SafeCollections.put(pmmExtras, "f_callback_on_main", String.valueOf(data.requestDetailModel.isQuickCall ? data.requestDetailModel.qcCallbackOnMain : data.requestDetailModel.hcCallbackOnMain));
        SafeCollections.put(pmmExtras, "f_SL_pnet", data.requestDetailModel.usePnet ? "1" : "0");
        SafeCollections.put(pmmExtras, "f_path", path);
        SafeCollections.put(pmmExtras, "f_vip", vIpAddress);
        SafeCollections.put(pmmExtras, "f_ismultiset", isMultiSet);
        SafeCollections.put(pmmExtras, "f_cachestate_gslb", cacheStateGslb);
        SafeCollections.put(pmmExtras, "f_cachestate_httpdns", cacheStateHttpDns);
        SafeCollections.put(pmmExtras, "f_SL_issyncgslb", data.requestDetailModel.isSyncGslb);
        SafeCollections.put(pmmExtras, "f_enhance_res", data.requestDetailModel.enhanceResult);
        SafeCollections.put(pmmExtras, "f_ip_match", realUseDualNetworkEnhance ? "1" : "0");

        // Merge order for extras and long values: the long-link experiment maps, then the detail's
        // ext maps, then the report data provider. Each later source overwrites earlier keys, and
        // the fixed puts that follow overwrite all of them.
        if (data.expStringMap != null && SafeCollections.size(data.expStringMap) > 0) {
            pmmExtras.putAll(data.expStringMap);
        }

        if (data.expLongMap != null && SafeCollections.size(data.expLongMap) > 0) {
            pmmLongData.putAll(data.expLongMap);
        }

        if (data.requestDetailModel.extStringMap != null && !data.requestDetailModel.extStringMap.isEmpty()) {
            pmmExtras.putAll(data.requestDetailModel.extStringMap);
        }
        if (data.requestDetailModel.extLongMap != null && !data.requestDetailModel.extLongMap.isEmpty()) {
            pmmLongData.putAll(data.requestDetailModel.extLongMap);
        }

        // Both halves of the provider's pair are cast to HashMap, so the provider must hold
        // HashMaps.
        if (data.requestDetailModel.reportDataProvider != null) {
            Pair reportData = data.requestDetailModel.reportDataProvider.getReportData();
            if (reportData.first != null && !((HashMap) reportData.first).isEmpty()) {
                pmmExtras.putAll((Map) reportData.first);
            }
            if (reportData.second != null && !((HashMap) reportData.second).isEmpty()) {
                pmmLongData.putAll((Map) reportData.second);
            }
        }

        // Long values for the whole request. v_totalcost and the LL and SL totals written here are
        // the values isWithinLimit reads back.
        SafeCollections.put(pmmLongData, "v_totalcost", Long.valueOf(totalCost));
        SafeCollections.put(pmmLongData, "v_prehandle", Long.valueOf(prehandle));
        SafeCollections.put(pmmLongData, "v_imptotal", Long.valueOf(impTotal));
        SafeCollections.put(pmmLongData, "v_handleresp", Long.valueOf(handleRespCost));
        SafeCollections.put(pmmLongData, "v_prehandle_execute_gap", Long.valueOf(prehandleExecuteGap));
        SafeCollections.put(pmmLongData, "v_dns_cost", Long.valueOf(_dnsTime));
        SafeCollections.put(pmmLongData, "v_ssl_cost", Long.valueOf(sslCost));
        SafeCollections.put(pmmLongData, "v_tcp_cost", Long.valueOf(tcpCost));
        SafeCollections.put(pmmLongData, "v_wrap_sign_cost", Long.valueOf(_wrapSignCost));
        SafeCollections.put(pmmLongData, "v_wrap_sign_count", Long.valueOf(wrapSignCount));
        SafeCollections.put(pmmLongData, "v_antitoken_cost", Long.valueOf(_antitoken_cost));
        SafeCollections.put(pmmLongData, "v_antitoken_count", Long.valueOf(antitoken_count));
        // v_LL_totalcost is written again further down from data.llTotalCost, and that later value
        // wins.
        SafeCollections.put(pmmLongData, "v_LL_totalcost", Long.valueOf(llTotalCost));
        SafeCollections.put(pmmLongData, "v_SL_totalcost", Long.valueOf(slTotalCost));
        SafeCollections.put(pmmLongData, "v_handleresp_callback_gap", Long.valueOf(callback2UiDuration));
        SafeCollections.put(pmmLongData, "v_LL_precheck", Long.valueOf(llPrecheckCost));
        SafeCollections.put(pmmLongData, "v_LL_imptotal", Long.valueOf(llImpTotalCost));
        SafeCollections.put(pmmLongData, "v_LL_inner_imptotal", Long.valueOf(data.llInnerImpTotal));
        SafeCollections.put(pmmLongData, "v_LL_ontaskend", Long.valueOf(llOnTaskEndCost));
        SafeCollections.put(pmmLongData, "v_LL_checkresult", Long.valueOf(llCheckResultCost));
        SafeCollections.put(pmmLongData, "v_SL_precheck", Long.valueOf(slPrecheckCost));
        SafeCollections.put(pmmLongData, "v_SL_imptotal", Long.valueOf(slImpTotalCost));
        SafeCollections.put(pmmLongData, "av_SL_imptotal_network", Long.valueOf(_connTotal));
        SafeCollections.put(pmmLongData, "av_PN_native_totalcost", Long.valueOf(nativeTotalCost));
        SafeCollections.put(pmmLongData, "v_SL_checkresult", Long.valueOf(slCheckResultCost));

        SafeCollections.put(pmmLongData, "v_svrcost", Long.valueOf(svrTime));
        SafeCollections.put(pmmLongData, "v_networkcost", Long.valueOf(netTime));
        SafeCollections.put(pmmLongData, "v_sendsize", Long.valueOf(_sendSize));
        SafeCollections.put(pmmLongData, "v_recvsize", Long.valueOf(_recvSize));
        SafeCollections.put(pmmLongData, "v_LL_to_SL_gap", Long.valueOf(llToSlCost));
        SafeCollections.put(pmmLongData, "v_LL_lastsend_gap", Long.valueOf(data.llLastSendGap));
        SafeCollections.put(pmmLongData, "v_LL_lastrecv_gap", Long.valueOf(data.llLastRecvGap));
        SafeCollections.put(pmmLongData, "v_LL_switchground_gap", Long.valueOf(data.llSwitchGroundGap));
        SafeCollections.put(pmmLongData, "v_LL_procstart_gap", Long.valueOf(data.llProcStartGap));

        // Long-link fields are copied from the record as they are. On paths without a long-link
        // half they carry the record defaults: empty strings, "0" or 0.
        SafeCollections.put(pmmExtras, "f_LL_error", data.llError);
        SafeCollections.put(pmmExtras, "f_LL_startground", data.llStartGround);
        SafeCollections.put(pmmExtras, "f_LL_endground", data.llEndGround);
        SafeCollections.put(pmmExtras, "f_LL_startnet", data.llStartNet);
        SafeCollections.put(pmmExtras, "f_LL_endnet", data.llEndNet);
        SafeCollections.put(pmmExtras, "f_LL_ismultiset", data.llIsMultiSet);
        SafeCollections.put(pmmExtras, "f_LL_multisetlink", data.llMultiSetLink);
        SafeCollections.put(pmmExtras, "f_LL_cachestate_gslb", data.llCacheStateGslb);
        SafeCollections.put(pmmExtras, "f_LL_cachestate_httpdns", data.llCacheStateHttpDns);
        SafeCollections.put(pmmExtras, "f_LL_linkcachestate_gslb", data.llLinkCacheStateGslb);
        SafeCollections.put(pmmExtras, "f_LL_linkcachestate_httpdns", data.llLinkCacheStateHttpDns);

        SafeCollections.put(pmmExtras, "f_LL_novauid_state", data.llNovaUidState);
        SafeCollections.put(pmmExtras, "f_LL_linknovauid_state", data.llLinkNovaUidState);
        SafeCollections.put(pmmExtras, "f_LL_vip", data.llVip);
        SafeCollections.put(pmmExtras, "f_LL_iptype", data.llIpType);
        SafeCollections.put(pmmExtras, "f_LL_ipv6", data.llIpv6);
        SafeCollections.put(pmmExtras, "f_LL_waitlink", data.llWaitLinkState);
        SafeCollections.put(pmmExtras, "f_LL_multiset", data.llMultiSet);
        SafeCollections.put(pmmExtras, "f_LL_apihost", data.llApiHost);
        SafeCollections.put(pmmExtras, "f_LL_linktype", data.llLinkType);
        SafeCollections.put(pmmExtras, "f_LL_ziptype", data.llZipType);
        SafeCollections.put(pmmExtras, "f_LL_netchange_state", data.llNetChangeState);
        SafeCollections.put(pmmLongData, "v_LL_sendsize", Long.valueOf(data.llSendSize));
        SafeCollections.put(pmmLongData, "v_LL_recvsize", Long.valueOf(data.llRecvSize));
        SafeCollections.put(pmmLongData, "v_LL_totalcost", Long.valueOf(data.llTotalCost));
        SafeCollections.put(pmmLongData, "v_LL_nettransfer", Long.valueOf(data.llNetTransfer));
        SafeCollections.put(pmmLongData, "v_LL_svrcost", Long.valueOf(data.llSvrCost));

        SafeCollections.put(pmmLongData, "v_LL_send", Long.valueOf(data.llSend));
        SafeCollections.put(pmmLongData, "v_LL_recv", Long.valueOf(data.llRecv));
        SafeCollections.put(pmmLongData, "v_LL_transfer", Long.valueOf(data.llTransfer));
        SafeCollections.put(pmmLongData, "v_LL_app2native", Long.valueOf(data.llApp2Native));
        SafeCollections.put(pmmLongData, "v_LL_native2titan", Long.valueOf(data.llNative2Titan));
        SafeCollections.put(pmmLongData, "v_LL_titan2mars", Long.valueOf(data.llTitan2Mars));
        SafeCollections.put(pmmLongData, "v_LL_taskqueue", Long.valueOf(data.llTaskQueue));
        SafeCollections.put(pmmLongData, "v_LL_glbcost", Long.valueOf(data.llGlbCost));
        SafeCollections.put(pmmLongData, "v_LL_waitlink", Long.valueOf(data.llWaitLinkTime));
        SafeCollections.put(pmmLongData, "v_LL_req2buf", Long.valueOf(data.llReq2Buf));
        SafeCollections.put(pmmLongData, "v_LL_netqueue", Long.valueOf(data.llNetQueue));
        SafeCollections.put(pmmLongData, "v_LL_net2titan", Long.valueOf(data.llNet2Titan));
        SafeCollections.put(pmmLongData, "v_LL_buf2resp", Long.valueOf(data.llBuf2Resp));
        SafeCollections.put(pmmLongData, "v_LL_nativeontaskend", Long.valueOf(data.llNativeOnTaskEnd));
        SafeCollections.put(pmmLongData, "v_LL_brsize", Long.valueOf(data.llBrSize));
        SafeCollections.put(pmmLongData, "v_LL_busize", Long.valueOf(data.llBuSize));
        SafeCollections.put(pmmLongData, "v_LL_ersize", Long.valueOf(data.llErSize));
        SafeCollections.put(pmmLongData, "v_LL_eusize", Long.valueOf(data.llEuSize));
        SafeCollections.put(pmmLongData, "v_LL_httpbrsize", Long.valueOf(data.llHttpBrSize));
        SafeCollections.put(pmmLongData, "v_LL_httpbusize", Long.valueOf(data.llHttpBuSize));
        SafeCollections.put(pmmLongData, "v_LL_taskendcb", Long.valueOf(data.llTaskEndCb));

        // Short-link state comes straight from the detail, whichever link carried the request.
        SafeCollections.put(pmmExtras, "f_SL_error", String.valueOf(slErrorCode));
        SafeCollections.put(pmmExtras, "f_SL_startground", data.requestDetailModel.startForeground);
        SafeCollections.put(pmmExtras, "f_SL_endground", data.requestDetailModel.endForeground);
        SafeCollections.put(pmmExtras, "f_SL_startnet", data.requestDetailModel.startNet);
        SafeCollections.put(pmmExtras, "f_SL_endnet", data.requestDetailModel.endNet);
        SafeCollections.put(pmmExtras, "f_SL_multiset", data.requestDetailModel.multiSet);
        SafeCollections.put(pmmExtras, "f_SL_ismultiset", data.requestDetailModel.isMultiSet);
        SafeCollections.put(pmmExtras, "f_SL_cachestate_gslb", data.requestDetailModel.cacheStateGslb);
        SafeCollections.put(pmmExtras, "f_SL_novauid_state", data.requestDetailModel.novaUidState);
        SafeCollections.put(pmmExtras, "f_SL_cachestate_httpdns", data.requestDetailModel.cacheStateHttpDns);
        SafeCollections.put(pmmExtras, "f_SL_issyncgslb", data.requestDetailModel.isSyncGslb);
        SafeCollections.put(pmmExtras, "f_bizcode", "" + data.requestDetailModel.bizCode);
        // Source-specific short-link fields: the retry detail adds reuse and network cost, and the
        // pnet item adds port, proxy, pack costs and header and body sizes. When neither source
        // exists, none of these keys appear.
        if (retryDetail != null) {
            SafeCollections.put(pmmExtras, "f_SL_vip", retryDetail.vip);
            SafeCollections.put(pmmExtras, "f_SL_iptype", retryDetail.ipType);
            SafeCollections.put(pmmExtras, "af_validIptype", is_valid_ip_match);
            SafeCollections.put(pmmExtras, "f_SL_linkreuse", linkReuse);
            SafeCollections.put(pmmExtras, "f_SL_ipv6", retryDetail.ipv6);
            SafeCollections.put(pmmExtras, "f_SL_reuselink", retryDetail.reuseLink);

            SafeCollections.put(pmmLongData, "v_SL_sendsize", Long.valueOf(retryDetail.sendSize));
            SafeCollections.put(pmmLongData, "v_SL_recvsize", Long.valueOf(retryDetail.recvSize));
            SafeCollections.put(pmmLongData, "av_SL_network", Long.valueOf(retryDetail.networkCost));
            SafeCollections.put(pmmLongData, "v_SL_svrcost", Long.valueOf(retryDetail.serverCost));
        } else if (pnetDetailModelItem != null) {
            SafeCollections.put(pmmExtras, "f_SL_vip", pnetDetailModelItem.ip);
            SafeCollections.put(pmmExtras, "f_SL_iptype", intToString(pnetDetailModelItem.dnsType));
            SafeCollections.put(pmmExtras, "f_SL_linkreuse", linkReuse);
            SafeCollections.put(pmmExtras, "f_SL_reusetls", reuseTls);
            SafeCollections.put(pmmExtras, "f_SL_ipv6", IpUtils.isIpv6(pnetDetailModelItem.ip) ? "1" : "0");

            SafeCollections.put(pmmLongData, "v_SL_sendsize", Long.valueOf(pnetDetailModelItem.sendSize));
            SafeCollections.put(pmmLongData, "v_SL_recvsize", Long.valueOf(pnetDetailModelItem.recvSize));
            SafeCollections.put(pmmLongData, "v_SL_svrcost", Long.valueOf(data.requestDetailModel.pnetServerCost));
            SafeCollections.put(pmmLongData, "v_SL_port", Long.valueOf(port));
            SafeCollections.put(pmmLongData, "v_SL_proxy_port", Long.valueOf(proxyPort));
            SafeCollections.put(pmmLongData, "v_PN_pack_cost", Long.valueOf(pnetDetailModelItem.packCost));
            SafeCollections.put(pmmLongData, "v_PN_unpack_cost", Long.valueOf(pnetDetailModelItem.unpackCost));
            SafeCollections.put(pmmLongData, "v_PN_client_2_conn", Long.valueOf(pnetDetailModelItem.client2conn));
            SafeCollections.put(pmmLongData, "v_PN_conn_2_client", Long.valueOf(pnetDetailModelItem.conn2client));
            SafeCollections.put(pmmLongData, "v_PN_send_header_cost", Long.valueOf(pnetDetailModelItem.sendHeaderCost));
            SafeCollections.put(pmmLongData, "v_PN_send_body_cost", Long.valueOf(pnetDetailModelItem.sendBodyCost));
            SafeCollections.put(pmmLongData, "v_PN_recv_header_cost", Long.valueOf(pnetDetailModelItem.recvHeaderCost));
            SafeCollections.put(pmmLongData, "v_PN_send_header_size", Long.valueOf(pnetDetailModelItem.sendHeaderSize));
            SafeCollections.put(pmmLongData, "v_PN_send_body_size", Long.valueOf(pnetDetailModelItem.sendBodySize));
            SafeCollections.put(pmmLongData, "v_PN_recv_header_size", Long.valueOf(pnetDetailModelItem.recvHeaderSize));
            SafeCollections.put(pmmLongData, "v_PN_recv_body_size", Long.valueOf(pnetDetailModelItem.recvBodySize));
            SafeCollections.put(pmmExtras, "f_SL_method", method);
            SafeCollections.put(pmmExtras, "f_SL_cname", cname);
            SafeCollections.put(pmmExtras, "f_SL_is_chunked", is_chunked);
            SafeCollections.put(pmmExtras, "f_SL_httpversion", httpVersion);
            SafeCollections.put(pmmExtras, "f_SL_is_use_proxy", is_use_proxy);
            SafeCollections.put(pmmExtras, "f_SL_proxy_type", proxy_type);
            SafeCollections.put(pmmExtras, "f_SL_proxy_host", proxy_host);
        }

        // Phase times are always written, as 0 when no source existed. The inner retry count is -1
        // when neither source supplied it.
        SafeCollections.put(pmmLongData, "v_SL_send", Long.valueOf(_sendTime));
        SafeCollections.put(pmmLongData, "v_SL_recv", Long.valueOf(_recvTime));
        SafeCollections.put(pmmLongData, "v_SL_transfer", Long.valueOf(_transferTime));
        SafeCollections.put(pmmLongData, "v_SL_dns", Long.valueOf(slDnsTime));
        SafeCollections.put(pmmLongData, "v_SL_tcp", Long.valueOf(_tcpTime));
        SafeCollections.put(pmmLongData, "v_SL_ssl", Long.valueOf(_sslTime));
        SafeCollections.put(pmmLongData, "v_SL_nettransfer", Long.valueOf(_netTransfer));
        SafeCollections.put(pmmLongData, "av_SL_inner_retry_count", Long.valueOf(innerRetryCount));

        SafeCollections.put(pmmExtras, "af_SL_request_sent_and_retry", String.valueOf(requestSentAndRetry));

        SafeCollections.put(pmmLongData, "v_proc_alive_time", Long.valueOf(data.requestDetailModel.processAliveTime));
        SafeCollections.put(pmmLongData, "av_qc_parse_json_cost", Long.valueOf(data.requestDetailModel.qcParseJsonCost));
        SafeCollections.put(pmmLongData, "v_json_cost", Long.valueOf(jsonTime));
        SafeCollections.put(pmmLongData, "av_pnet_callback_gap", Long.valueOf(pnetHandleRespGap));
        SafeCollections.put(pmmLongData, "av_hc_parse_json_cost", Long.valueOf(data.requestDetailModel.hcParseJsonCost));
        SafeCollections.put(pmmLongData, "av_hc_callback_gap", Long.valueOf(entryAndHandleRespGap));
        SafeCollections.put(pmmLongData, "av_qc_callback_gap", Long.valueOf(quickCallHandleRespGap));
        SafeCollections.put(pmmLongData, "v_callback_cost", Long.valueOf(entryJsonTime));
        SafeCollections.put(pmmLongData, "av_retry_count", Long.valueOf(data.requestDetailModel.retryCount));
        SafeCollections.put(pmmLongData, "av_current_retry_index", Long.valueOf(data.requestDetailModel.currentRetryIndex));
        SafeCollections.put(pmmLongData, "v_validReport", Long.valueOf(validReport));
        SafeCollections.put(pmmLongData, "v_compress_size", Long.valueOf(data.requestDetailModel.compressSize));
        SafeCollections.put(pmmLongData, "v_decompress_size", Long.valueOf(data.requestDetailModel.decompressSize));
        SafeCollections.put(pmmLongData, "v_decompress_cost", Long.valueOf(data.requestDetailModel.decompressCost));
        SafeCollections.put(pmmLongData, "av_active_thread_size", Long.valueOf(data.requestDetailModel.activeThreadSize));
        SafeCollections.put(pmmLongData, "av_get_active_thread_size_cost", Long.valueOf(data.requestDetailModel.activeThreadSizeCost));

        SafeCollections.put(pmmLongData, "av_PN_cookie_rd_cost", Long.valueOf(data.requestDetailModel.pnetCookieReadCost));
        SafeCollections.put(pmmLongData, "av_PN_cookie_wt_cost", Long.valueOf(data.requestDetailModel.pnetCookieWriteCost));
        SafeCollections.put(pmmLongData, "av_LL_cookie_rd_cost", Long.valueOf(data.requestDetailModel.llCookieReadCost));
        SafeCollections.put(pmmLongData, "av_LL_cookie_wt_cost", Long.valueOf(data.requestDetailModel.llCookieWriteCost));

        SafeCollections.put(pmmExtras, "f_resp_content_encoding", data.requestDetailModel.respContentEncoding);
        SafeCollections.put(pmmExtras, "af_exception_msg", data.requestDetailModel.exceptionMsg);
        SafeCollections.put(pmmExtras, "af_need_return", String.valueOf(data.requestDetailModel.needReturn));
        SafeCollections.put(pmmExtras, "af_resp_code", String.valueOf(data.requestDetailModel.responseCode));

        SafeCollections.put(pmmExtras, "af_verify_auth_retry", String.valueOf(data.requestDetailModel.verifyAuthRetry));
        SafeCollections.put(pmmExtras, "af_is_preheating_scene", String.valueOf(data.requestDetailModel.isPreheatingScene));
        SafeCollections.put(pmmExtras, "af_is_valid_preheating", String.valueOf(data.requestDetailModel.isValidPreheating));
        SafeCollections.put(pmmExtras, "af_parse_type", data.requestDetailModel.parseType != null ? data.requestDetailModel.parseType : "");

        // Membership of the parsed path decides whether the extra path-group report is sent below.
        boolean isIgnoredUrl = isIgnored(path);

        // The full record dump is attached only for slow requests, with totalCost at or above
        // loggerTotalCostLimit (1000 ms by default), and only while the AB key, default true, is
        // on.
        String modelDetail = data.toString();
        if (totalCost >= loggerTotalCostLimit) {
            if (AbTestManager.getBoolean("ab_enable_report_and_modelDetail_67300", true)) {
                SafeCollections.put(pmmExtras, "and_modelDetail", modelDetail);
            }
        }
        // A dual-network enhance result of OK doubles the short-link budget inside isWithinLimit.
        boolean isOpenDualNetworkEnhance = TextUtils.equals(DualNetworkEnhanceManager.DualNetworkStatus.OK.getValue(), data.requestDetailModel.enhanceResult);
        // Over-budget requests skip every normal report and go only to the bad-case group. The
        // error report at the end is still considered for them.
        if (isWithinLimit(pmmLongData, linkType, isOpenDualNetworkEnhance)) {
            if (RequestMonitorHolder.getHelper().useNewReportStyle()) {
                CustomReportParams customParams = new CustomReportParams.Builder()
                        .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().mainGroupId)
                        .setTags(pmmTags)
                        .setLongFields(pmmLongData)
                        .setExtras(pmmExtras)
                        .build();
                EventTracker.getPmmReporter().reportCustom(customParams);
            } else {
                EventTracker.getCmtReporter().report(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().mainGroupId, pmmTags, pmmExtras, pmmLongData);
            }
            // dispatchReportInfo gets the same three maps plus a map holding url and linkType.
            HashMap<String, String> statTags = new HashMap<>();
            SafeCollections.put(statTags, "url", url);
            SafeCollections.put(statTags, "linkType", linkType);
            RequestMonitorHolder.getHelper().dispatchReportInfo(pmmTags, pmmExtras, pmmLongData, statTags);

            // Must run before the path step below removes f_path from pmmExtras, because it reads
            // f_path, f_channel_host and the SL values back from these maps.
            reportHostSchedule(host, data, linkType, pmmExtras, pmmLongData, foreground);

            // For configured paths, a copy of the tags gains t_path and t_chiru_org, and the same
            // keys are removed from pmmExtras, so the path group receives them as tags. pmmExtras
            // itself is changed, so the later error report's extras also lack f_path and
            // f_chiru_org.
            if (isIgnoredUrl) {
                HashMap<String, String> subTags = new HashMap<>(pmmTags);
                SafeCollections.put(subTags, "t_path", path);
                SafeCollections.put(subTags, "t_chiru_org", chiruOrg);

                pmmExtras.remove("f_path");
                pmmExtras.remove("f_chiru_org");

                if (RequestMonitorHolder.getHelper().useNewReportStyle()) {
                    CustomReportParams customParams = new CustomReportParams.Builder()
                            .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().pathGroupId)
                            .setTags(subTags)
                            .setLongFields(pmmLongData)
                            .setExtras(pmmExtras)
                            .build();
                    EventTracker.getPmmReporter().reportCustom(customParams);
                } else {
                    EventTracker.getCmtReporter().report(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().pathGroupId, subTags, pmmExtras, pmmLongData);
                }
                Logger.info("RequestTimeCostMonitor", "reportCMTV: path:" + path);
            }

            // One API report per link used: the first linkType character selects the long-link
            // report and the second the short-link report, so "1100" sends both.
            if (RequestMonitorHolder.getHelper().enableReportApi()) {
                boolean isH5 = SafeCollections.objectEquals("android_h5", (Object) data.requestDetailModel.source);
                // 长链接
                if (linkType.charAt(0) == '1' && data.requestDetailModel.reportLongLinkApi) {
                    // resolveAllowedCode picks bizCode when the link flag is set and bizCode is
                    // non-zero, else the link's own error code. A code in the ignore list
                    // suppresses this report. Example: bizCode 0 and llErrorCode -40501 with the
                    // default list give true, and nothing is sent.
                    Pair<Boolean, Integer> retData = resolveAllowedCode(data.requestDetailModel.useLongLink, data.requestDetailModel.bizCode, data.requestDetailModel.llErrorCode);
                    if (!NullUnboxGuard.unboxBoolean(retData.first)) {
                        // Long-link response time is send + recv + transfer; when that sum is 0 or
                        // less, the inner implementation total is used.
                        long curLLTotalCost = data.llSend + data.llRecv + data.llTransfer;
                        if (curLLTotalCost <= 0) {
                            curLLTotalCost = data.llInnerImpTotal;
                        }

                        ApiReportParams apiReportParams = new ApiReportParams.Builder()
                                .setId(normalizeHost(data.llUrl))
                                .addSrcPageId(data.requestDetailModel.srcPageId)
                                .addVip(data.llVip)
                                .addRealCip(data.requestDetailModel.realClientIp)
                                .addCode(NullUnboxGuard.unboxInteger(retData.second))
                                .addConn(6).addRspT(curLLTotalCost)
                                .addNetRspT(data.llNetTransfer)
                                .addSrvRspT(data.llSvrCost)
                                .addIsForeground(data.llForeground)
                                .addIpSrc(data.llIpType)
                                .addReqP(data.llSendSize)
                                .addRspP(data.llRecvSize)
                                .addMethod(data.requestDetailModel.method)
                                .addAsn(data.requestDetailModel.chiruOrg)
                                .addLogId(data.requestDetailModel.traceId)
                                .setDebug(isH5)
                                .setUrgent(data.requestDetailModel.isUrgent || RequestMonitorHolder.getHelper().ignoreSampling(data.requestDetailModel.llUrl)).build();
                        EventTracker.getPmmReporter().reportApi(apiReportParams);
                    }
                }

                // 短链接
                if (linkType.charAt(1) == '1') {
                    // The short-link inner code is the pnet error for pnet requests, otherwise the
                    // retry detail's error code, or 0 when there is no retry detail.
                    int innerCode = data.requestDetailModel.usePnet ? data.requestDetailModel.pnetErrorCode : (retryDetail != null ? retryDetail.errorCode : 0);
                    Pair<Boolean, Integer> retData = resolveAllowedCode(data.requestDetailModel.useShortLink, data.requestDetailModel.bizCode, innerCode);
                    if (!NullUnboxGuard.unboxBoolean(retData.first)) {
                        ApiReportParams apiReportParams = new ApiReportParams.Builder()
                                .setId(normalizeHost(url)).addSrcPageId(data.requestDetailModel.srcPageId)
                                .addVip(vIpAddress)
                                .addRealCip(data.requestDetailModel.realClientIp)
                                .addCode(NullUnboxGuard.unboxInteger(retData.second))
                                .addConn(1)
                                .addRspT(slTotalCost)
                                .addNetRspT(netTime)
                                .addSrvRspT(svrTime)
                                .addIsForeground(foreground)
                                .addIpSrc(ipType).addReqP(_sendSize)
                                .addRspP(_recvSize)
                                .addMethod(data.requestDetailModel.method)
                                .addAsn(data.requestDetailModel.chiruOrg)
                                .addLogId(data.requestDetailModel.traceId)
                                .setDebug(isH5)
                                .setUrgent(data.requestDetailModel.isUrgent || RequestMonitorHolder.getHelper().ignoreSampling(url)).build();
                        EventTracker.getPmmReporter().reportApi(apiReportParams);
                    }
                }
            }
        } else {
            Logger.warn("RequestTimeCostMonitor", "report to bad case group");
            if (RequestMonitorHolder.getHelper().useNewReportStyle()) {
                CustomReportParams customParams = new CustomReportParams.Builder()
                        .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().badCaseGroupId)
                        .setTags(pmmTags)
                        .setExtras(pmmExtras)
                        .setLongFields(pmmLongData)
                        .build();
                EventTracker.getPmmReporter().reportCustom(customParams);
            } else {
                EventTracker.getCmtReporter().report(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().badCaseGroupId, pmmTags, pmmExtras, pmmLongData);

            }
        }
        // Runs for requests within and over budget alike, unless the error was raised manually.
        // The helper decides per code, bizCode and url. The reported code is bizCode, or the
        // parsed retCode when bizCode is 0.
        boolean manuallyError = data.requestDetailModel.manualError || data.requestDetailModel.manualErrorByBiz;
        int errorCode = data.requestDetailModel.bizCode;
        if (!manuallyError && RequestMonitorHolder.getHelper().enableApiErrorReport(NumberUtil.parseInt(retCode), errorCode, url)) {
            Map<String, String> tags = new HashMap<>();
            tags.putAll(pmmTags);
            tags.putAll(pmmExtras);
            int code = (errorCode == 0 ? NumberUtil.parseInt(retCode) : errorCode);
            ErrorReportParams params = new ErrorReportParams.Builder()
                    .setType(ErrorReportParams.ErrorType.API_ERROR)
                    .setErrorCode(code).setExtras(tags).setLongFields(pmmLongData)
                    .setUrl(normalizeHost(url))
                    .setHttpMethod(data.requestDetailModel.method).build();
            EventTracker.getPmmReporter().reportError(params);
        }
        // Slow requests log at info level and others at debug. The size shown is the number of
        // records still pending.
        if (totalCost >= loggerTotalCostLimit) {
            Logger.info("RequestTimeCostMonitor", "reportCMTV->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", data.traceId, Integer.valueOf(pendingRecords.size()), pmmTags.toString(), pmmExtras.toString(), pmmLongData.toString());
        } else {
            Logger.debug("RequestTimeCostMonitor", "reportCMTV->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", data.traceId, Integer.valueOf(pendingRecords.size()), pmmTags.toString(), pmmExtras.toString(), pmmLongData.toString());
        }
    }

    /**
     * Multi-channel counterpart of reportCmtv. The final channel supplies the top-level tags and
     * costs; each valid channel adds its own prefixed fields through the fill methods and sets a
     * bit in t_channel_types. A fixed 70000 ms total, independent of the configurable limits,
     * chooses between the API group and the bad-case group.
     */
    private void reportApiNew(RequestRecord requestRecord, boolean isSuccess,
            ChannelModel finalChannelModel, List<? extends ChannelModel> allChannelModel) {
        if (!RequestMonitorHolder.getHelper().openMonitor() || requestRecord == null
                || requestRecord.requestDetailModel == null) {
            return;
        }

        if (!requestRecord.requestDetailModel.needApiMonitor) {
            Logger2.info("RequestTimeCostMonitor", "reportApiNew->traceId:%s,ignore this reportCMTV",
                    requestRecord.requestDetailModel.traceId);
            return;
        }

        if (requestRecord.requestDetailModel.needReturn && requestRecord.requestDetailModel.needReturnReported) {
            Logger2.info("RequestTimeCostMonitor", "reportApiNew->traceId:%s,ignore this reportCMTV,because needReturn",
                    requestRecord.requestDetailModel.traceId);
            return;
        }

        if (requestRecord.requestDetailModel.needReturn) {
            requestRecord.requestDetailModel.needReturnReported = true;
        }

        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> reportDatas = new HashMap<>();
        HashMap<String, Long> reportLongDatas = new HashMap<>();
        String chiruOrg = !TextUtils.isEmpty(requestRecord.requestDetailModel.chiruOrg) ? requestRecord.requestDetailModel.chiruOrg
                : "-";
        // Custom timeout is "-" when the record has no trace id or the chosen value is not
        // positive. isQuickCallback selects the quick-callback or the handler-callback value.
        String customTimeout = !TextUtils.isEmpty(requestRecord.traceId) ? !requestRecord.requestDetailModel.isQuickCallback ? (
                requestRecord.requestDetailModel.hcCustomTimeout > 0 ? String.valueOf(requestRecord.requestDetailModel.hcCustomTimeout) : "-")
                : (requestRecord.requestDetailModel.qcCustomTimeout > 0
                        ? String.valueOf(requestRecord.requestDetailModel.qcCustomTimeout) : "-") : "-";
        int validReport = requestRecord.requestDetailModel.verifyAuthRetry ? 0 : 1;

        // Writes the current foreground and network state into the shared detail. The final
        // channel's foreground later counts as "1" only if this current state is also "1".
        requestRecord.requestDetailModel.foreground = isForeground3() ? "1" : "0";
        requestRecord.requestDetailModel.netType = getNetworkType();

        // True only for the exact source "android_h5". It feeds f_from_h5 and the H5 flag of each
        // per-channel API report.
        boolean isFromH5 = SafeCollections.safeEquals("android_h5", (Object) requestRecord.requestDetailModel.source);

        // Callback gaps need both stamps positive, e.g. 1200 and 1260 give 60.
        long hcCallbackGap = requestRecord.requestDetailModel.hcCallbackEndTime > 0 && requestRecord.requestDetailModel.hcCallbackStartTime > 0 ? (requestRecord.requestDetailModel.hcCallbackEndTime
                - requestRecord.requestDetailModel.hcCallbackStartTime) : 0;
        long qcCallbackGap = requestRecord.requestDetailModel.qcCallbackEndTime > 0 && requestRecord.requestDetailModel.qcCallbackStartTime > 0 ? (requestRecord.requestDetailModel.qcCallbackEndTime
                - requestRecord.requestDetailModel.qcCallbackStartTime) : 0;

        long prehandleExecuteGap =
                requestRecord.requestDetailModel.startTime > 0 && requestRecord.requestDetailModel.executeTime > 0 ? requestRecord.requestDetailModel.executeTime - requestRecord.requestDetailModel.startTime
                        : 0;
        long handleRespCallbackGap = (requestRecord.requestDetailModel.isQuickCallback ? qcCallbackGap : hcCallbackGap);

        long callbackCost = requestRecord.requestDetailModel.callbackStartTime > 0 && requestRecord.requestDetailModel.callbackEndTime > 0 ? (requestRecord.requestDetailModel.callbackEndTime
                - requestRecord.requestDetailModel.callbackStartTime) : 0;

        // Totals here use endTime, where reportCmtv uses finishTime. Pre-handle, implementation
        // and response handling split that total at prehandleEndTime and impEnd.
        long totalCost =
                requestRecord.requestDetailModel.startTime > 0 && requestRecord.requestDetailModel.endTime > 0 ? requestRecord.requestDetailModel.endTime - requestRecord.requestDetailModel.startTime
                        : 0;
        long prehandleCost =
                requestRecord.requestDetailModel.startTime > 0 && requestRecord.requestDetailModel.prehandleEndTime > 0 ? requestRecord.requestDetailModel.prehandleEndTime - requestRecord.requestDetailModel.startTime
                        : 0;
        long imptotalCost =
                requestRecord.requestDetailModel.prehandleEndTime > 0 && requestRecord.requestDetailModel.impEndTime > 0 ? requestRecord.requestDetailModel.impEndTime - requestRecord.requestDetailModel.prehandleEndTime
                        : 0;
        long handlerespCost =
                requestRecord.requestDetailModel.impEndTime > 0 && requestRecord.requestDetailModel.endTime > 0 ? requestRecord.requestDetailModel.endTime - requestRecord.requestDetailModel.impEndTime
                        : 0;
        // Server cost starts as the final channel's value and is replaced below by
        // channel-specific sources.
        long svrCost = finalChannelModel != null ? finalChannelModel.detail.svrCost : 0;
        long jsonCost = !requestRecord.requestDetailModel.isQuickCallback ? requestRecord.requestDetailModel.hcParseJsonCost : requestRecord.requestDetailModel.qcParseJsonCost;
        long networkCost = 0L;

        long wrapSignCost = 0L;
        long antiTokenCost = 0L;
        long wrapSignCount = 0L;
        long antiTokenCount = 0L;

        // Signing and anti-token figures add up over valid channels only. A null list throws
        // inside the loop, which is caught, so all four sums stay 0.
        try {
            for (ChannelModel channelModel : allChannelModel) {
                if (channelModel == null) {
                    continue;
                }

                if (channelModel.detail != null && channelModel.detail.isValid) {
                    antiTokenCost += channelModel.detail.antiTokenCost;
                    antiTokenCount += channelModel.detail.antiTokenCount;
                    wrapSignCost += channelModel.detail.wrapSignCost;
                    wrapSignCount += channelModel.detail.wrapSignCount;
                }
            }
        } catch (Throwable throwable) {
            Logger2.error("RequestTimeCostMonitor", "reportApiNew fill wrapsign,antitoken cost error:" + SafeCollections.throwableToString(throwable));
        }

        String errorCode;

        String finalChannelType = "";
        String scheme = "";
        String host = "";
        String foreground = "";
        String netType = "";
        String path = "";
        String vip = "";
        long sendSize = 0L;
        long recvSize = 0L;
        long dnsCost = 0L;
        long sslCost = 0L;
        long tcpCost = 0L;
        String apiHost = "";
        String isMultiSet = "0";
        String cachestatGslb = "0";
        String cachestateHttpdns = "0";
        String ipType = "0";
        String url = "";
        if (finalChannelModel != null) {
            // Titan as final channel: the figures come from the record's long-link half. The error
            // code is respCode unless that is -1, in which case the channel's errorCode is used.
            // The detail's channelHost is overwritten with the long-link host.
            if (TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.titan.getLabel())) {
                finalChannelType = ChannelConstants.ChannelType.titan.getCode();
                requestRecord.requestDetailModel.channelHost = requestRecord.llChannelHost;
                apiHost = requestRecord.llChannelHost;
                errorCode = requestRecord.requestDetailModel.respCode != -1 ? requestRecord.requestDetailModel.respCode + ""
                        : (finalChannelModel.detail.errorCode + "");

                vip = requestRecord.llVip;
                svrCost = requestRecord.llSvrCost;
                networkCost = requestRecord.llNetTransfer;
                sendSize = requestRecord.llSendSize;
                recvSize = requestRecord.llRecvSize;
                foreground = requestRecord.llForeground;
                netType = requestRecord.llNet;
                ipType = requestRecord.llIpType;

                try {
                    if (TextUtils.isEmpty(finalChannelModel.detail.url)) {
                        Logger2.error("RequestTimeCostMonitor", "reportApiNew:longlink,traceId:%s t_url is null", requestRecord.requestDetailModel.traceId);
                    } else {
                        URI uri = new URI(finalChannelModel.detail.url);
                        scheme = uri.getScheme();
                        host = requestRecord.llApiHost;
                        path = uri.getPath();
                        url = finalChannelModel.detail.url;
                    }
                } catch (Throwable throwable) {
                    Logger2.error("RequestTimeCostMonitor", "reportApiNew:longlink,traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                            SafeCollections.throwableToString(throwable));
                }

                isMultiSet = requestRecord.llIsMultiSet;
                cachestatGslb = requestRecord.llCacheStateGslb;
                cachestateHttpdns = requestRecord.llCacheStateHttpDns;
            } else if (TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.pnet.getLabel())) {
                finalChannelType = ChannelConstants.ChannelType.pnet.getCode();
                // The final detail must be a PnetChannelDetailModel here. Its last item supplies
                // costs, network identity and URL; without an item, only the codes, server cost
                // and multiset state are set.
                PnetDetailModel pnetDetailModel = ((PnetChannelDetailModel) (finalChannelModel.detail)).pnetDetailModel;
                PnetDetailModelItem pnetDetailModelItem = pnetDetailModel != null ? pnetDetailModel.getLastPnetDetailModel() : null;

                errorCode = requestRecord.requestDetailModel.respCode != -1 ? requestRecord.requestDetailModel.respCode + ""
                        : (finalChannelModel.detail.errorCode + "");

                svrCost = finalChannelModel.detail.svrCost;

                isMultiSet = finalChannelModel.detail.isMultiSet;
                cachestatGslb = finalChannelModel.detail.cacheStateGslb;
                cachestateHttpdns = finalChannelModel.detail.cacheStateHttpDns;

                if (pnetDetailModelItem != null) {
                    // Network cost is connTotal minus DNS, TLS, TCP and server cost, e.g. 500 - 40
                    // - 80 - 60 - 200 = 120. It is also stored under the channel prefix as
                    // v_nettransfer.
                    networkCost = pnetDetailModelItem.connTotal - pnetDetailModelItem.dnsCost
                            - pnetDetailModelItem.tlsCost - pnetDetailModelItem.tcpCost - svrCost;
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_nettransfer", networkCost);
                    dnsCost = pnetDetailModelItem.dnsCost;
                    sslCost = pnetDetailModelItem.tlsCost;
                    tcpCost = pnetDetailModelItem.tcpCost;
                    vip = pnetDetailModelItem.ip;
                    sendSize = pnetDetailModelItem.sendSize;
                    recvSize = pnetDetailModelItem.recvSize;
                    netType = requestRecord.requestDetailModel.netType;
                    foreground =
                            (TextUtils.equals("1", finalChannelModel.detail.foreground) && TextUtils.equals("1", requestRecord.requestDetailModel.foreground))
                                    ? "1" : "0";
                    ipType = intToString(pnetDetailModelItem.dnsType);

                    try {
                        if (TextUtils.isEmpty(pnetDetailModelItem.url)) {
                            Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s t_url is null", requestRecord.requestDetailModel.traceId);
                        } else {
                            URI uri = new URI(pnetDetailModelItem.url);
                            scheme = uri.getScheme();
                            host = uri.getHost();
                            path = uri.getPath();
                            url = pnetDetailModelItem.url;
                            apiHost = TextUtils.isEmpty(finalChannelModel.detail.apiHost) ? "" : finalChannelModel.detail.apiHost;
                        }
                    } catch (Throwable throwable) {
                        Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                                SafeCollections.throwableToString(throwable));
                    }
                }
            } else if (TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.okhttp.getLabel()) || TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel())) {
                // okhttp and enhanceNet share this branch; only the code written to
                // t_final_channel differs.
                String s = ChannelConstants.ChannelType.okhttp.getCode();
                if (TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel())) {
                    s = ChannelConstants.ChannelType.enhanceNet.getCode();
                }
                finalChannelType = s;
                String requestUrl = finalChannelModel.detail.url;
                OkhttpItemModel okhttpItemModel = ((OkhttpChannelDetailModel) (finalChannelModel.detail)).getItemModel();

                if (okhttpItemModel != null) {
                    long threadStartCost = 0L;
                    if (okhttpItemModel.dnsEndTime > 0 && okhttpItemModel.dnsStartTime > 0) {
                        dnsCost = okhttpItemModel.dnsEndTime - okhttpItemModel.dnsStartTime;
                    }

                    // TCP time runs from connect start to TLS start, and SSL time is the rest of
                    // the connect span; the TLS-end value replaces it when present. Example:
                    // connect start 100, TLS start 160, TLS end 260 and connect end 270 give tcp
                    // 60, then ssl 110, then ssl 100.
                    if (okhttpItemModel.tlsStartTime > 0 && okhttpItemModel.connectStart > 0) {
                        tcpCost = okhttpItemModel.tlsStartTime - okhttpItemModel.connectStart;
                    }
                    if (okhttpItemModel.connectEnd > 0 && okhttpItemModel.connectStart > 0) {
                        sslCost = okhttpItemModel.connectEnd - okhttpItemModel.connectStart - tcpCost;
                    }

                    if (okhttpItemModel.tlsEndTime > 0 && okhttpItemModel.connectStart > 0) {
                        sslCost = okhttpItemModel.tlsEndTime - okhttpItemModel.connectStart - tcpCost;
                    }

                    // The body send span, held in threadStartCost, plus the header span make up
                    // sendCost.
                    if (okhttpItemModel.requestBodyEnd > 0 && okhttpItemModel.requestBodyStart > 0) {
                        threadStartCost = okhttpItemModel.requestBodyEnd - okhttpItemModel.requestBodyStart;
                    }

                    long sendCost = threadStartCost;

                    if (okhttpItemModel.requestHeadersEnd > 0 && okhttpItemModel.requestHeadersStart > 0) {
                        sendCost += okhttpItemModel.requestHeadersEnd - okhttpItemModel.requestHeadersStart;
                    }

                    long recvCost = 0L;
                    if (okhttpItemModel.responseBodyEnd > 0 && okhttpItemModel.responseBodyStart > 0) {
                        recvCost = okhttpItemModel.responseBodyEnd - okhttpItemModel.responseBodyStart;
                    }

                    long transferCost = 0L;
                    if (okhttpItemModel.transferEndTime > 0 && okhttpItemModel.transferStartTime > 0) {
                        transferCost = okhttpItemModel.transferEndTime - okhttpItemModel.transferStartTime;
                    }
                    // Per-phase values are stored under the channel's reportKeyPrefix, so they sit
                    // next to the fill methods' prefixed keys.
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_send", sendCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_recv", recvCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_transfer", transferCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_dns", dnsCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_tcp", tcpCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_ssl", sslCost);
                }
                svrCost = finalChannelModel.detail.svrCost;
                errorCode = requestRecord.requestDetailModel.respCode != -1 ? requestRecord.requestDetailModel.respCode + ""
                        : (finalChannelModel.detail.errorCode + "");

                isMultiSet = finalChannelModel.detail.isMultiSet;
                cachestatGslb = finalChannelModel.detail.cacheStateGslb;
                cachestateHttpdns = finalChannelModel.detail.cacheStateHttpDns;

                if (okhttpItemModel != null) {
                    vip = okhttpItemModel.ip;
                    sendSize = okhttpItemModel.sendSize;
                    recvSize = okhttpItemModel.recvSize;
                    foreground =
                            (TextUtils.equals("1", finalChannelModel.detail.foreground) && TextUtils.equals("1", requestRecord.requestDetailModel.foreground))
                                    ? "1" : "0";
                    netType = requestRecord.requestDetailModel.netType;
                    ipType = mapLegacyNetCode(okhttpItemModel.ipType);

                    // Network cost here is the channel's whole span minus DNS, TCP, SSL and server
                    // time. Without both span stamps the whole span counts as 0, so the result is
                    // negative.
                    long wholeTransferCost = 0L;
                    if (finalChannelModel.detail.startTime > 0 && finalChannelModel.detail.endTime > 0) {
                        wholeTransferCost = finalChannelModel.detail.endTime - finalChannelModel.detail.startTime;
                    }
                    networkCost = wholeTransferCost - dnsCost - tcpCost - sslCost - svrCost;
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_nettransfer", networkCost);

                    try {
                        if (TextUtils.isEmpty(requestUrl)) {
                            Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s t_url is null", requestRecord.requestDetailModel.traceId);
                        } else {
                            URI uri = new URI(requestUrl);
                            scheme = uri.getScheme();
                            host = uri.getHost();
                            path = uri.getPath();
                            url = requestUrl;
                            apiHost = TextUtils.isEmpty(finalChannelModel.detail.apiHost) ? "" : finalChannelModel.detail.apiHost;
                        }
                    } catch (Throwable throwable) {
                        Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                                SafeCollections.throwableToString(throwable));
                    }
                }
            } else {
                // Any other final channel type falls back to the detail's URL and raw respCode,
                // with t_final_channel set to "unknown".
                errorCode = requestRecord.requestDetailModel.respCode + "";
                try {
                    if (TextUtils.isEmpty(requestRecord.requestDetailModel.url)) {
                        Logger2.error("RequestTimeCostMonitor", "reportApiNew:channelType:%s, reportCMTV:traceId:%s f_url is null",
                                finalChannelModel.detail.channelType, requestRecord.requestDetailModel.traceId);
                    } else {
                        URI uri = new URI(requestRecord.requestDetailModel.url);
                        scheme = uri.getScheme();
                        host = uri.getHost();
                        path = uri.getPath();
                        url = requestRecord.requestDetailModel.url;
                    }
                } catch (Throwable throwable) {
                    Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                            SafeCollections.throwableToString(throwable));
                }
                Logger2.info("RequestTimeCostMonitor", "reportApiNew:cannot find valid channelType:%s, path:%s",
                        finalChannelModel.detail.channelType, path);
                finalChannelType = "unknown";
            }
        } else {
            // With no final channel at all, the same fallback applies as for an unknown type.
            errorCode = requestRecord.requestDetailModel.respCode + "";
            try {
                if (TextUtils.isEmpty(requestRecord.requestDetailModel.url)) {
                    Logger2.error("RequestTimeCostMonitor", "reportApiNew:channelType:unknown, reportCMTV:traceId:%s f_url is null",
                            requestRecord.requestDetailModel.traceId);
                } else {
                    URI uri = new URI(requestRecord.requestDetailModel.url);
                    scheme = uri.getScheme();
                    host = uri.getHost();
                    path = uri.getPath();
                    url = requestRecord.requestDetailModel.url;
                }
            } catch (Throwable throwable) {
                Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                        SafeCollections.throwableToString(throwable));
            }
            Logger2.info("RequestTimeCostMonitor", "reportApiNew:cannot find validfinalChannelModel:%s",
                    requestRecord.requestDetailModel.traceId);
            finalChannelType = "unknown";
        }

        // Walks every channel to add per-channel fields and build a bit mask. sChannelType ends up
        // as the channels string of the last non-null model that has a detail, valid or not; only
        // valid channels are filled and counted in the mask.
        Iterator<ChannelModel> iter = SafeCollections.iterator(allChannelModel);
        String sChannelType = "unknown";
        final int CHANNEL_TYPE_BITS = 8;
        int bitValue = 0;
        while (iter.hasNext()) {
            ChannelModel channelModel = iter.next();
            if (channelModel != null && channelModel.detail != null) {
                sChannelType = channelModel.detail.channels;
            }

            if (channelModel == null || channelModel.detail == null || !channelModel.detail.isValid) {
                continue;
            }

            // Bits from the top: titan 128, pnet 64, okhttp 32, enhanceNet 16. The lower four bits
            // stay 0.
            if (TextUtils.equals(channelModel.detail.channelType, ChannelConstants.ChannelType.titan.getLabel())) {
                fillLongLinkInfo(tags, reportDatas, reportLongDatas, requestRecord, channelModel.detail);

                bitValue |= (1 << (CHANNEL_TYPE_BITS - 1));// 第7位设置为1
            } else if (TextUtils.equals(channelModel.detail.channelType, ChannelConstants.ChannelType.pnet.getLabel())) {
                fillPnetInfo(tags, reportDatas, reportLongDatas, requestRecord, channelModel.detail);

                bitValue |= (1 << (CHANNEL_TYPE_BITS - 2));// 第6位设置为1
            } else if (TextUtils.equals(channelModel.detail.channelType, ChannelConstants.ChannelType.okhttp.getLabel())) {
                fillOkhttpInfo(tags, reportDatas, reportLongDatas, requestRecord, channelModel.detail);

                bitValue |= (1 << (CHANNEL_TYPE_BITS - 3));// 第5位设置为1
            } else if (TextUtils.equals(channelModel.detail.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel())) {
                fillOkhttpInfo(tags, reportDatas, reportLongDatas, requestRecord, channelModel.detail);

                bitValue |= (1 << (CHANNEL_TYPE_BITS - 4));// 第4位设置为1
            }
        }

        // Renders the mask as eight binary digits, most significant first; e.g. titan plus okhttp
        // is 160, written "10100000".
        StringBuilder binary = new StringBuilder();
        for (int i = CHANNEL_TYPE_BITS - 1; i >= 0; i--) {
            if ((bitValue & (1 << i)) == 0) {
                binary.append("0");
            } else {
                binary.append("1");
            }
        }

        SafeCollections.put(reportDatas, "f_from_h5", isFromH5 ? "1" : "0");
        SafeCollections.put(reportDatas, "f_channels", sChannelType);
        SafeCollections.put(tags, "t_channel_types", binary.toString());
        SafeCollections.put(tags, "t_final_channel", finalChannelType);
        SafeCollections.put(tags, "t_error", errorCode);
        SafeCollections.put(tags, "t_scheme", scheme);
        SafeCollections.put(tags, "t_host", host);
        SafeCollections.put(tags, "t_foreground", foreground);
        SafeCollections.put(tags, "t_net", netType);
        SafeCollections.put(tags, "t_iptype", ipType);
        // extraTags overwrite any computed tag with the same key.
        try {
            if (requestRecord.requestDetailModel.extraTags != null && !requestRecord.requestDetailModel.extraTags.isEmpty()) {
                tags.putAll(requestRecord.requestDetailModel.extraTags);
            }
        } catch (Throwable throwable) {
            Logger2.info("RequestTimeCostMonitor", "putall error:" + SafeCollections.throwableToString(throwable));
        }

        if (!TextUtils.isEmpty(vip)) {
            if (IpAddressUtils.isIpv6Address(vip)) {
                SafeCollections.put(tags, "t_ipv6", "1");
            } else if (IpAddressUtils.isIpv4Address(vip)) {
                SafeCollections.put(tags, "t_ipv6", "0");
            } else {
                SafeCollections.put(tags, "t_ipv6", "-");
            }
        } else {
            SafeCollections.put(tags, "t_ipv6", "-");
        }

        SafeCollections.put(reportDatas, "f_custom_timeout", customTimeout);
        SafeCollections.put(reportDatas, "f_chiru_org", chiruOrg);
        SafeCollections.put(reportDatas, "f_channel_host", apiHost);

        SafeCollections.put(reportDatas, "f_method", requestRecord.requestDetailModel.method);
        SafeCollections.put(reportDatas, "f_callback_on_main",
                String.valueOf(requestRecord.requestDetailModel.isQuickCallback ? requestRecord.requestDetailModel.qcCallbackOnMain : requestRecord.requestDetailModel.hcCallbackOnMain));
        SafeCollections.put(reportDatas, "f_path", path);
        SafeCollections.put(reportDatas, "f_url", url);
        SafeCollections.put(reportDatas, "f_vip", vip);
        SafeCollections.put(reportDatas, "f_ismultiset", isMultiSet);
        SafeCollections.put(reportDatas, "f_cachestate_gslb", cachestatGslb);
        SafeCollections.put(reportDatas, "f_cachestate_httpdns", cachestateHttpdns);
        // The extra maps and the provider's data are merged after the fixed fields written so far,
        // and before the fixed values below, which overwrite them on equal keys.
        try {
            if (requestRecord.requestDetailModel.extraReportDatas != null && !requestRecord.requestDetailModel.extraReportDatas.isEmpty()) {
                reportDatas.putAll(requestRecord.requestDetailModel.extraReportDatas);
            }
            if (requestRecord.requestDetailModel.extraLongDatas != null && !requestRecord.requestDetailModel.extraLongDatas.isEmpty()) {
                reportLongDatas.putAll(requestRecord.requestDetailModel.extraLongDatas);
            }
            if (requestRecord.requestDetailModel.reportDataProvider != null) {
                Pair<HashMap<String, String>, HashMap<String, Long>> pair = requestRecord.requestDetailModel.reportDataProvider.getReportData();
                if (pair.first != null && !pair.first.isEmpty()) {
                    reportDatas.putAll(pair.first);
                }
                if (pair.second != null && !pair.second.isEmpty()) {
                    reportLongDatas.putAll(pair.second);
                }
            }
        } catch (Throwable throwable) {
            Logger2.error("RequestTimeCostMonitor", "reportApiNew: putall occur error:" + SafeCollections.throwableToString(throwable));
        }

        SafeCollections.put(reportLongDatas, "v_totalcost", totalCost);
        SafeCollections.put(reportLongDatas, "v_prehandle", prehandleCost);
        SafeCollections.put(reportLongDatas, "v_imptotal", imptotalCost);
        SafeCollections.put(reportLongDatas, "v_handleresp", handlerespCost);

        SafeCollections.put(reportLongDatas, "v_prehandle_execute_gap", prehandleExecuteGap);

        SafeCollections.put(reportLongDatas, "v_dns_cost", dnsCost);
        SafeCollections.put(reportLongDatas, "v_ssl_cost", sslCost);
        SafeCollections.put(reportLongDatas, "v_tcp_cost", tcpCost);
        SafeCollections.put(reportLongDatas, "v_handleresp_callback_gap", handleRespCallbackGap);
        SafeCollections.put(reportLongDatas, "v_wrap_sign_cost", wrapSignCost);
        SafeCollections.put(reportLongDatas, "v_wrap_sign_count", wrapSignCount);
        SafeCollections.put(reportLongDatas, "v_antitoken_cost", antiTokenCost);
        SafeCollections.put(reportLongDatas, "v_antitoken_count", antiTokenCount);
        SafeCollections.put(reportLongDatas, "v_svrcost", svrCost);
        SafeCollections.put(reportLongDatas, "v_networkcost", networkCost);
        SafeCollections.put(reportLongDatas, "v_sendsize", sendSize);
        SafeCollections.put(reportLongDatas, "v_recvsize", recvSize);

        SafeCollections.put(reportLongDatas, "v_json_cost", jsonCost);
        SafeCollections.put(reportDatas, "f_bizcode", "" + requestRecord.requestDetailModel.bizCode);
        SafeCollections.put(reportLongDatas, "v_proc_alive_time", requestRecord.requestDetailModel.procAliveTime);

        SafeCollections.put(reportLongDatas, "av_qc_parse_json_cost", requestRecord.requestDetailModel.qcParseJsonCost);
        SafeCollections.put(reportLongDatas, "av_hc_parse_json_cost", requestRecord.requestDetailModel.hcParseJsonCost);
        SafeCollections.put(reportLongDatas, "av_hc_callback_gap", hcCallbackGap);
        SafeCollections.put(reportLongDatas, "av_qc_callback_gap", qcCallbackGap);
        SafeCollections.put(reportLongDatas, "v_callback_cost", callbackCost);
        SafeCollections.put(reportLongDatas, "v_validReport", Long.valueOf(validReport));

        SafeCollections.put(reportLongDatas, "v_compress_size", requestRecord.requestDetailModel.compressSize);
        SafeCollections.put(reportLongDatas, "v_decompress_size", requestRecord.requestDetailModel.decompressSize);
        SafeCollections.put(reportLongDatas, "v_decompress_cost", requestRecord.requestDetailModel.decompressCost);
        SafeCollections.put(reportDatas, "f_resp_content_encoding", requestRecord.requestDetailModel.respContentEncoding);
        SafeCollections.put(reportDatas, "af_exception_msg", requestRecord.requestDetailModel.exceptionMsg);
        SafeCollections.put(reportDatas, "af_need_return", String.valueOf(requestRecord.requestDetailModel.needReturn));
        SafeCollections.put(reportDatas, "af_resp_code", String.valueOf(requestRecord.requestDetailModel.respCode));
        SafeCollections.put(reportDatas, "af_verify_auth_retry", String.valueOf(requestRecord.requestDetailModel.verifyAuthRetry));
        SafeCollections.put(reportDatas, "af_is_preheating_scene", String.valueOf(requestRecord.requestDetailModel.isPreheatingScene));
        SafeCollections.put(reportDatas, "af_is_valid_preheating", String.valueOf(requestRecord.requestDetailModel.isValidPreheating));
        SafeCollections.put(reportDatas, "af_parse_type", requestRecord.requestDetailModel.parseType != null ? requestRecord.requestDetailModel.parseType : "");

        // Fixed 70000 ms budget. Totals above it go only to the bad-case group, and no per-channel
        // API reports are sent.
        if (totalCost <= 70000L) {
            CustomReportParams customReportParams = new CustomReportParams.Builder()
                    .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().apiGroupId)
                    .setTags(tags)
                    .setLongFields(reportLongDatas)
                    .setExtras(reportDatas)
                    .build();

            EventTracker.getInstance().reportCustom(customReportParams);
            HashMap<String, String> pushRdsMap = new HashMap<>();
            SafeCollections.put(pushRdsMap, "url", url);
            SafeCollections.put(pushRdsMap, "newStyle", "true");
            RequestMonitorHolder.getHelper().dispatchReportInfo(tags, reportDatas, reportLongDatas, pushRdsMap);
            // Each non-null channel gets one API report attempt, with requestInfo in the
            // checkSample slot. reportApi skips channels that were not adopted or not finished.
            if (RequestMonitorHolder.getHelper().enableReportApi()) {
                Iterator<ChannelModel> iterator = SafeCollections.iterator(allChannelModel);
                while (iterator.hasNext()) {
                    ChannelModel channelModel = iterator.next();
                    if (channelModel != null) {
                        reportApi(requestRecord, channelModel.requestInfo, channelModel.detail, isFromH5);
                    }
                }
            }
        } else {
            Logger2.error("RequestTimeCostMonitor", "reportNewApi:%s to bad case group", requestRecord.traceId);
            CustomReportParams customReportParams = new CustomReportParams.Builder()
                    .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().badCaseGroupId)
                    .setTags(tags)
                    .setExtras(reportDatas)
                    .setLongFields(reportLongDatas)
                    .build();

            EventTracker.getInstance().reportCustom(customReportParams);
        }

        // Skipped when the request or its callback crashed. The code is bizCode, or the numeric
        // errorCode when bizCode is 0.
        boolean isCrash = requestRecord.requestDetailModel.isCrash || requestRecord.requestDetailModel.isCallbackCrash;
        int bizCode = requestRecord.requestDetailModel.bizCode;

        if (!isCrash
                && RequestMonitorHolder.getHelper().enableApiErrorReport(NumberParser.toInt(errorCode), bizCode, url)) {
            Map<String, String> exTags = new HashMap<>();
            exTags.putAll(tags);
            exTags.putAll(reportDatas);

            int finalBizCode = bizCode;
            if (bizCode == 0) { // 如果业务错误码为0，使用网络错误码
                finalBizCode = NumberParser.toInt(errorCode);
            }
            ErrorReportParams errorReportParam = new ErrorReportParams.Builder()
                    .setType(ErrorReportParams.ErrorType.API_ERROR)
                    .setErrorCode(finalBizCode)
                    .setExtras(exTags) // tag参数
                    .setLongFields(reportLongDatas) // long参数
                    .setUrl(normalizeHost(url))
                    .setHttpMethod(requestRecord.requestDetailModel.method)
                    .build();
            EventTracker.getInstance().reportError(errorReportParam);
        }

        // Same logging split as reportCmtv, using this method's endTime-based total.
        if (totalCost >= loggerTotalCostLimit) {
            Logger2.info("RequestTimeCostMonitor", "reportApiNew->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", requestRecord.traceId, pendingRecords.size(), tags.toString(),
                    reportDatas.toString(), reportLongDatas.toString());
        } else {
            Logger2.debug("RequestTimeCostMonitor", "reportApiNew->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", requestRecord.traceId, pendingRecords.size(), tags.toString(),
                    reportDatas.toString(), reportLongDatas.toString());
        }
    }


    private static volatile int cachedConfigFlag = -1;
    public long lastTime = 0L;
    public String lastKey = "";
    private Set<String> recordedKeys = new HashSet<>();

    // Builds and sends the API report for the channel that finished the request.
    private void reportApi(RequestRecord record, boolean checkSample, MultiActiveInfo info, boolean isH5) {
        // Only a channel that was both adopted and finished is reported. impTotal is impEnd minus
        // preCheckEnd when both are positive, else 0. It serves as the total for short-link types,
        // with net cost as impTotal minus server cost, e.g. 300 - 120 = 180.
        try {
            if (info != null && info.isAdopted && info.isFinished) {
                long svrCost = info.svrCost;
                long impTotal;
                if (info.preCheckEnd > 0L && info.impEnd > 0L) {
                    impTotal = info.impEnd - info.preCheckEnd;
                } else {
                    impTotal = 0L;
                }
                if (TextUtils.equals(info.channelType, ChannelConstants.ChannelType.titan.getLabel())) {
                    // Titan: the total falls back to the record's inner implementation total when
                    // the channel's own span is 0 or less.
                    Pair<Boolean, Integer> pair = checkSampling(checkSample, record.requestDetailModel.sampleRule, info.errorCode);
                    if (!pair.first.booleanValue()) {
                        long totalCost = impTotal <= 0L ? record.llInnerImpTotal : impTotal;
                        ApiReportParams params = new ApiReportParams.Builder().url(normalizeHost(record.llUrl))
                                .method(record.requestDetailModel.method).ip(record.llVip)
                                .traceId(record.requestDetailModel.traceId).sampleValue(pair.second.intValue())
                                .connType(6).totalCost(totalCost).netCost(record.llNetTransfer)
                                .serverCost(record.llSvrCost).foreground(record.llForeground).ipType(record.llIpType)
                                .sendSize(record.llSendSize).recvSize(record.llRecvSize)
                                .bizTag(record.requestDetailModel.bizTag)
                                .networkType(record.requestDetailModel.networkType)
                                .processName(record.requestDetailModel.processName).isH5(isH5)
                                .ignore(record.requestDetailModel.forceReport
                                        || RequestMonitorHolder.getHelper().ignoreSampling(record.requestDetailModel.url))
                                .build();
                        EventTracker.getInstance().trackApi(params);
                        logApi(params, info.channelType);
                    } else {
                        Logger2.error("RequestTimeCostMonitor", "ignore this reportApi:" + record.llUrl);
                    }
                } else {
                    // Channel types other than titan, pnet, okhttp and enhanceNet produce no
                    // report.
                    boolean isOkhttp = TextUtils.equals(info.channelType,
                            ChannelConstants.ChannelType.okhttp.getLabel());
                    String background = "0";
                    if (!isOkhttp
                            && !TextUtils.equals(info.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel())) {
                        if (TextUtils.equals(info.channelType, ChannelConstants.ChannelType.pnet.getLabel())) {
                            // Pnet needs its last detail item. A sampled-out report or a missing
                            // item is logged and skipped.
                            Pair<Boolean, Integer> pair = checkSampling(checkSample, record.requestDetailModel.sampleRule, info.errorCode);
                            PnetDetailModel pnetDetailModel = ((PnetMultiActiveInfo) info).pnetDetailModel;
                            PnetDetailModelItem item = null;
                            if (pnetDetailModel != null) {
                                item = pnetDetailModel.getLastPnetDetailModel();
                            }
                            if (!pair.first.booleanValue() && item != null) {
                                // "1" only when the request both started and ended in the foreground
                                String foreground = TextUtils.equals("1", info.startGround)
                                        && TextUtils.equals("1", record.requestDetailModel.endGround) ? "1" : background;
                                ApiReportParams params = new ApiReportParams.Builder().url(normalizeHost(item.url))
                                        .method(record.requestDetailModel.method).ip(item.ip)
                                        .traceId(record.requestDetailModel.traceId).sampleValue(pair.second.intValue())
                                        .connType(1).totalCost(impTotal).netCost(impTotal - svrCost).serverCost(svrCost)
                                        .foreground(foreground).ipType(String.valueOf(item.dnsType))
                                        .sendSize(item.sendSize).recvSize(item.recvSize)
                                        .bizTag(record.requestDetailModel.bizTag)
                                        .networkType(record.requestDetailModel.networkType)
                                        .processName(record.requestDetailModel.processName).isH5(isH5)
                                        .ignore(record.requestDetailModel.forceReport
                                                || RequestMonitorHolder.getHelper().ignoreSampling(item.url))
                                        .build();
                                EventTracker.getInstance().trackApi(params);
                                logApi(params, info.channelType);
                            } else {
                                Logger2.error("RequestTimeCostMonitor", "ignore this reportApi:" + record.llUrl);
                            }
                        }
                    } else {
                        // okhttp and enhanceNet are cast to OkhttpMultiActiveInfo and need its
                        // item model.
                        Pair<Boolean, Integer> pair = checkSampling(checkSample, record.requestDetailModel.sampleRule, info.errorCode);
                        OkhttpMultiActiveInfo okhttpInfo = (OkhttpMultiActiveInfo) info;
                        OkhttpMultiActiveInfo.OkhttpItemModel itemModel = okhttpInfo.getItemModel();
                        if (!pair.first.booleanValue() && itemModel != null) {
                            String foreground = TextUtils.equals("1", info.startGround)
                                    && TextUtils.equals("1", record.requestDetailModel.endGround) ? "1" : background;
                            ApiReportParams params = new ApiReportParams.Builder().url(normalizeHost(okhttpInfo.url))
                                    .method(record.requestDetailModel.method).ip(itemModel.ip)
                                    .traceId(record.requestDetailModel.traceId).sampleValue(pair.second.intValue())
                                    .connType(1).totalCost(impTotal).netCost(impTotal - svrCost).serverCost(svrCost)
                                    .foreground(foreground).ipType(itemModel.ipType).sendSize(itemModel.sendSize)
                                    .recvSize(itemModel.recvSize).bizTag(record.requestDetailModel.bizTag)
                                    .networkType(record.requestDetailModel.networkType)
                                    .processName(record.requestDetailModel.processName).isH5(isH5)
                                    .ignore(record.requestDetailModel.forceReport
                                            || RequestMonitorHolder.getHelper().ignoreSampling(okhttpInfo.url))
                                    .build();
                            EventTracker.getInstance().trackApi(params);
                            logApi(params, info.channelType);
                        } else {
                            Logger2.error("RequestTimeCostMonitor", "ignore this reportApi:" + record.llUrl);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.error("RequestTimeCostMonitor", "reportApi:" + ThrowableUtils.stackTraceOf(e));
        }
    }

    /**
     * Info-level trace of each API report that was actually tracked.
     */
    private void logApi(ApiReportParams params, String channelType) {
        if (params != null) {
            Logger2.info("RequestTimeCostMonitor",
                    "logApi:isH5:" + params.isH5() + " channelType:" + channelType + "  ignore:" + params.isIgnore() + " :" + params.toString());
        }
    }

    /**
     * String values go to reportDatas and long values to reportLongDatas. Every key is prefixed
     * with info.prefix, so infos with different prefixes keep separate entries in shared maps.
     */
    private void fillLongLinkInfo(Map<String, String> tags, Map<String, String> reportDatas, Map<String, Long> reportLongDatas, RequestRecord record, MultiActiveInfo info) {
        // Costs use the channel's own stamps, each 0 unless both ends are positive; everything
        // else comes from the record's long-link half. Example: start 1000, precheck end 1020, imp
        // end 1300 and end 1310 give total 310, precheck 20, imp 280 and check-result 10. An
        // exception is logged, and the keys not yet written are skipped.
        try {
            String prefix = info.prefix;
            long totalCost = (info.startTime <= 0 || info.endTime <= 0) ? 0 : info.endTime - info.startTime;
            long precheckCost = (info.startTime <= 0 || info.preCheckEnd <= 0) ? 0 : info.preCheckEnd - info.startTime;
            long imptotalCost = (info.preCheckEnd <= 0 || info.impEnd <= 0) ? 0 : info.impEnd - info.preCheckEnd;
            long checkResultCost = (info.endTime <= 0 || info.impEnd <= 0) ? 0 : info.endTime - info.impEnd;

            // host
            reportDatas.put(prefix + "f_host", record.llHost);
            // errorMsg
            reportDatas.put(prefix + "af_error_msg", info.errorMsg);
            reportLongDatas.put(prefix + "v_totalcost", totalCost);
            reportLongDatas.put(prefix + "v_precheck", precheckCost);
            reportLongDatas.put(prefix + "v_imptotal", imptotalCost);
            reportLongDatas.put(prefix + "v_inner_imptotal", record.llInnerImpTotal);
            reportLongDatas.put(prefix + "v_checkresult", checkResultCost);
            reportLongDatas.put(prefix + "v_lastsend_gap", record.llLastSendGap);
            reportLongDatas.put(prefix + "v_lastrecv_gap", record.llLastRecvGap);
            reportLongDatas.put(prefix + "v_switchground_gap", record.llSwitchGroundGap);
            reportLongDatas.put(prefix + "v_procstart_gap", record.llProcStartGap);
            // error
            reportDatas.put(prefix + "f_error", record.llError);
            // startGround
            reportDatas.put(prefix + "f_startground", record.llStartGround);
            reportDatas.put(prefix + "f_endground", record.llEndGround);
            // startNet
            reportDatas.put(prefix + "f_startnet", record.llStartNet);
            reportDatas.put(prefix + "f_endnet", record.llEndNet);
            // isMultiSet
            reportDatas.put(prefix + "f_ismultiset", record.llIsMultiSet);
            // multiSetLink
            reportDatas.put(prefix + "f_multisetlink", record.llMultiSetLink);
            // cacheStateGslb
            reportDatas.put(prefix + "f_cachestate_gslb", record.llCacheStateGslb);
            // cacheStateHttpDns
            reportDatas.put(prefix + "f_cachestate_httpdns", record.llCacheStateHttpDns);
            // linkCacheStateGslb
            reportDatas.put(prefix + "f_linkcachestate_gslb", record.llLinkCacheStateGslb);
            // linkCacheStateHttpDns
            reportDatas.put(prefix + "f_linkcachestate_httpdns", record.llLinkCacheStateHttpDns);
            // novaUidState
            reportDatas.put(prefix + "f_novauid_state", record.llNovaUidState);
            // linkNovaUidState
            reportDatas.put(prefix + "f_linknovauid_state", record.llLinkNovaUidState);
            // vip
            reportDatas.put(prefix + "f_vip", record.llVip);
            // ipType
            reportDatas.put(prefix + "f_iptype", record.llIpType);
            // ipv6
            reportDatas.put(prefix + "f_ipv6", record.llIpv6);
            // waitLink
            reportDatas.put(prefix + "f_waitlink", record.llWaitLinkState);
            // multiSet
            reportDatas.put(prefix + "f_multiset", record.llMultiSet);
            // apiHost
            reportDatas.put(prefix + "f_apihost", record.llApiHost);
            // linkType
            reportDatas.put(prefix + "f_linktype", record.llLinkType);
            // zipType
            reportDatas.put(prefix + "f_ziptype", record.llZipType);
            // netChangeState
            reportDatas.put(prefix + "f_netchange_state", record.llNetChangeState);

            reportLongDatas.put(prefix + "v_sendsize", record.llSendSize);
            reportLongDatas.put(prefix + "v_recvsize", record.llRecvSize);
            reportLongDatas.put(prefix + "v_nettransfer", record.llNetTransfer);
            reportLongDatas.put(prefix + "v_svrcost", record.llSvrCost);
            reportLongDatas.put(prefix + "v_send", record.llSend);
            reportLongDatas.put(prefix + "v_recv", record.llRecv);
            reportLongDatas.put(prefix + "v_transfer", record.llTransfer);
            reportLongDatas.put(prefix + "v_app2native", record.llApp2Native);
            reportLongDatas.put(prefix + "v_native2titan", record.llNative2Titan);
            reportLongDatas.put(prefix + "v_titan2mars", record.llTitan2Mars);
            reportLongDatas.put(prefix + "v_taskqueue", record.llTaskQueue);
            reportLongDatas.put(prefix + "v_glbcost", record.llGlbCost);
            reportLongDatas.put(prefix + "v_waitlink", record.llWaitLinkTime);
            reportLongDatas.put(prefix + "v_req2buf", record.llReq2Buf);
            reportLongDatas.put(prefix + "v_netqueue", record.llNetQueue);
            reportLongDatas.put(prefix + "v_net2titan", record.llNet2Titan);
            reportLongDatas.put(prefix + "v_buf2resp", record.llBuf2Resp);
            reportLongDatas.put(prefix + "v_nativeontaskend", record.llNativeOnTaskEnd);
            reportLongDatas.put(prefix + "v_brsize", record.llBrSize);
            reportLongDatas.put(prefix + "v_busize", record.llBuSize);
            reportLongDatas.put(prefix + "v_ersize", record.llErSize);
            reportLongDatas.put(prefix + "v_eusize", record.llEuSize);
            reportLongDatas.put(prefix + "v_httpbrsize", record.llHttpBrSize);
            reportLongDatas.put(prefix + "v_httpbusize", record.llHttpBuSize);
            reportLongDatas.put(prefix + "v_taskendcb", record.llTaskEndCb);

            // Experiment keys keep their f_exp or v_exp names, so with the prefix added they
            // cannot collide with the fixed keys above.
            if (record.expLongMap != null && record.expLongMap.size() > 0) {
                for (Map.Entry<String, Long> entry2 : record.expLongMap.entrySet()) {
                    reportLongDatas.put(prefix + entry2.getKey(), entry2.getValue());
                }
            }

            if (record.expStringMap != null && record.expStringMap.size() > 0) {
                for (Map.Entry<String, String> entry3 : record.expStringMap.entrySet()) {
                    reportDatas.put(prefix + entry3.getKey(), entry3.getValue());
                }
            }
        } catch (Throwable e) {
            Logger2.error("RequestTimeCostMonitor", "fatal error fillLongLinkInfo:" + ThrowableUtils.stackTraceOf(e));
        }
    }


    /**
     * Same cost split as the long-link fill, taken from the channel's stamps. Error, start ground
     * and multiset state come from the channel info, and the end state from the detail. A channel
     * info that is not a PnetMultiActiveInfo fails the cast, which is logged.
     */
    private void fillPnetInfo(Map<String, String> tags, Map<String, String> reportDatas, Map<String, Long> reportLongDatas, RequestRecord requestRecord, MultiActiveInfo multiActiveInfo) {
        try {
            String prefix = multiActiveInfo.prefix;

            long totalCost = (multiActiveInfo.startTime <= 0 ||
                    multiActiveInfo.endTime <= 0) ? 0 : multiActiveInfo.endTime -
                    multiActiveInfo.startTime;
            long precheckCost = (multiActiveInfo.startTime <= 0 ||
                    multiActiveInfo.preCheckEnd <= 0) ? 0 : multiActiveInfo.preCheckEnd -
                    multiActiveInfo.startTime;
            long imptotalCost = (multiActiveInfo.preCheckEnd <= 0 ||
                    multiActiveInfo.impEnd <= 0) ? 0 : multiActiveInfo.impEnd -
                    multiActiveInfo.preCheckEnd;
            long checkResultCost = (multiActiveInfo.endTime <= 0 ||
                    multiActiveInfo.impEnd <= 0) ? 0 : multiActiveInfo.endTime -
                    multiActiveInfo.impEnd;

            reportLongDatas.put(prefix + "v_totalcost", totalCost);
            reportLongDatas.put(prefix + "v_precheck", precheckCost);
            reportLongDatas.put(prefix + "v_imptotal", imptotalCost);
            reportLongDatas.put(prefix + "v_checkresult", checkResultCost);
            reportLongDatas.put(prefix + "v_svrcost", multiActiveInfo.svrCost);
            reportDatas.put(prefix + "f_error", multiActiveInfo.errorCode + "");
            reportDatas.put(prefix + "f_startground", multiActiveInfo.startGround);

            reportDatas.put(prefix + "f_multiset", multiActiveInfo.multiSet);
            reportDatas.put(prefix + "f_ismultiset", multiActiveInfo.isMultiSet);
            reportDatas.put(prefix + "f_cachestate_gslb", multiActiveInfo.cacheStateGslb);
            reportDatas.put(prefix + "f_novauid_state", multiActiveInfo.novaUidState);
            reportDatas.put(prefix + "f_cachestate_httpdns", multiActiveInfo.cacheStateHttpDns);
            reportDatas.put(prefix + "f_issyncgslb", multiActiveInfo.isSyncGslb);
            // errorMsg
            reportDatas.put(prefix + "af_error_msg", multiActiveInfo.errorMsg);
            if (requestRecord.requestDetailModel != null) {
                reportDatas.put(prefix + "f_endground", requestRecord.requestDetailModel.endGround);
                reportDatas.put(prefix + "f_startnet", requestRecord.requestDetailModel.startNet);
                reportDatas.put(prefix + "f_endnet", requestRecord.requestDetailModel.endNet);
            }
            PnetDetailModel pnetDetailModel = ((PnetMultiActiveInfo) multiActiveInfo).pnetDetailModel;
            PnetDetailModelItem pnetDetailModelItem = null;
            if (pnetDetailModel != null) {
                pnetDetailModelItem = pnetDetailModel.getLastPnetDetailModel();
            }

            // Item fields are added only when the last pnet item exists.
            if (pnetDetailModelItem != null) {
                reportDatas.put(prefix + "f_vip", pnetDetailModelItem.ip);
                reportDatas.put(prefix + "f_iptype", intToString(pnetDetailModelItem.dnsType));
                reportDatas.put(prefix + "f_linkreuse", pnetDetailModelItem.isReuseConn ? "1" : "0");
                reportDatas.put(prefix + "f_reusetls", pnetDetailModelItem.isReuseTls ? "1" : "0");
                reportDatas.put(prefix + "f_ipv6", IpAddressUtils.isIpv6(pnetDetailModelItem.ip) ? "1" : "0");

                reportLongDatas.put(prefix + "v_sendsize", pnetDetailModelItem.sendSize);
                reportLongDatas.put(prefix + "v_recvsize", pnetDetailModelItem.recvSize);
                reportLongDatas.put(prefix + "v_port", (long) pnetDetailModelItem.port);
                reportLongDatas.put(prefix + "v_proxy_port", (long) pnetDetailModelItem.proxyPort);
                reportLongDatas.put(prefix + "v_pack_cost", pnetDetailModelItem.packCost);
                reportLongDatas.put(prefix + "v_unpack_cost", pnetDetailModelItem.unpackCost);
                reportLongDatas.put(prefix + "v_client_2_conn", pnetDetailModelItem.client2conn);

                reportLongDatas.put(prefix + "v_conn_2_client", pnetDetailModelItem.conn2client);
                reportLongDatas.put(prefix + "v_send_header_cost", pnetDetailModelItem.sendHeaderCost);
                reportLongDatas.put(prefix + "v_send_body_cost", pnetDetailModelItem.sendBodyCost);
                reportLongDatas.put(prefix + "v_recv_header_cost", pnetDetailModelItem.recvHeaderCost);
                reportLongDatas.put(prefix + "v_send_header_size", pnetDetailModelItem.sendHeaderSize);
                reportLongDatas.put(prefix + "v_send_body_size", pnetDetailModelItem.sendBodySize);
                reportLongDatas.put(prefix + "v_recv_header_size", pnetDetailModelItem.recvHeaderSize);
                reportLongDatas.put(prefix + "v_recv_body_size", pnetDetailModelItem.recvBodySize);

                reportDatas.put(prefix + "f_method", pnetDetailModelItem.method);
                reportDatas.put(prefix + "f_cname", pnetDetailModelItem.cname);
                reportDatas.put(prefix + "f_is_chunked", pnetDetailModelItem.isChunked ? "1" : "0");
                reportDatas.put(prefix + "f_httpversion", pnetDetailModelItem.httpVersion);
                reportDatas.put(prefix + "f_is_use_proxy", pnetDetailModelItem.isUseProxy ? "1" : "0");
                reportDatas.put(prefix + "f_proxy_type", pnetDetailModelItem.proxyType);
                reportDatas.put(prefix + "f_proxy_host", pnetDetailModelItem.proxyHost);

                // Free-form extra and values maps are copied under the prefix, the item's first
                // and then the model's, so the model's entries win on equal keys.
                if (pnetDetailModelItem.extra != null) {
                    for (Map.Entry<String, String> entry : pnetDetailModelItem.extra.entrySet()) {
                        reportDatas.put(prefix + entry.getKey(), entry.getValue());
                    }
                }

                if (pnetDetailModelItem.values != null) {
                    for (Map.Entry<String, Long> entry : pnetDetailModelItem.values.entrySet()) {
                        reportLongDatas.put(prefix + entry.getKey(), entry.getValue());
                    }
                }

            }

            if (pnetDetailModel != null) {
                if (pnetDetailModel.extra != null) {
                    for (Map.Entry<String, String> entry : pnetDetailModel.extra.entrySet()) {
                        reportDatas.put(prefix + entry.getKey(), entry.getValue());
                    }
                }
                if (pnetDetailModel.values != null) {
                    for (Map.Entry<String, Long> entry : pnetDetailModel.values.entrySet()) {
                        reportLongDatas.put(prefix + entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.error("RequestTimeCostMonitor", "fatal error fillPnetInfo:" + ThrowableUtils.stackTraceOf(e));
        }
    }

    /**
     * Fills okhttp and enhanceNet channels with the same cost split as the other fill methods.
     */
    private void fillOkhttpInfo(Map<String, String> tags, Map<String, String> reportDatas, Map<String, Long> reportLongDatas, RequestRecord requestRecord, MultiActiveInfo multiActiveInfo) {
        try {
            String prefix = multiActiveInfo.prefix;
            long totalCost = (multiActiveInfo.startTime <= 0 || multiActiveInfo.endTime <= 0) ? 0 : multiActiveInfo.endTime - multiActiveInfo.startTime;
            long precheckCost = (multiActiveInfo.startTime <= 0 || multiActiveInfo.preCheckEnd <= 0) ? 0 : multiActiveInfo.preCheckEnd - multiActiveInfo.startTime;
            long imptotalCost = (multiActiveInfo.preCheckEnd <= 0 || multiActiveInfo.impEnd <= 0) ? 0 : multiActiveInfo.impEnd - multiActiveInfo.preCheckEnd;
            long checkResultCost = (multiActiveInfo.endTime <= 0 || multiActiveInfo.impEnd <= 0) ? 0 : multiActiveInfo.endTime - multiActiveInfo.impEnd;

            reportLongDatas.put(prefix + "v_totalcost", totalCost);
            reportLongDatas.put(prefix + "v_precheck", precheckCost);
            reportLongDatas.put(prefix + "v_imptotal", imptotalCost);
            reportLongDatas.put(prefix + "v_checkresult", checkResultCost);
            reportLongDatas.put(prefix + "v_svrcost", multiActiveInfo.svrCost);
            OkhttpMultiActiveInfo.OkhttpItemModel okhttpItemModel = ((OkhttpMultiActiveInfo) multiActiveInfo).getItemModel();
            reportDatas.put(prefix + "f_error", multiActiveInfo.errorCode + "");
            reportDatas.put(prefix + "f_startground", multiActiveInfo.startGround);
            reportDatas.put(prefix + "f_multiset", multiActiveInfo.multiSet);
            reportDatas.put(prefix + "f_ismultiset", multiActiveInfo.isMultiSet);
            reportDatas.put(prefix + "f_cachestate_gslb", multiActiveInfo.cacheStateGslb);
            reportDatas.put(prefix + "f_novauid_state", multiActiveInfo.novaUidState);
            reportDatas.put(prefix + "f_cachestate_httpdns", multiActiveInfo.cacheStateHttpDns);
            reportDatas.put(prefix + "f_issyncgslb", multiActiveInfo.isSyncGslb);
            // errorMsg
            reportDatas.put(prefix + "af_error_msg", multiActiveInfo.errorMsg);
            if (requestRecord.requestDetailModel != null) {
                reportDatas.put(prefix + "f_endground", requestRecord.requestDetailModel.endGround);
                reportDatas.put(prefix + "f_startnet", requestRecord.requestDetailModel.startNet);
                reportDatas.put(prefix + "f_endnet", requestRecord.requestDetailModel.endNet);
            }
            if (okhttpItemModel != null) {
                reportDatas.put(prefix + "f_vip", okhttpItemModel.ip);
                reportDatas.put(prefix + "f_iptype", okhttpItemModel.ipType);
                // linkReuse is "1" when no last connection id was recorded or when it equals the
                // first connection id.
                String linkReuse = TextUtils.isEmpty(okhttpItemModel.lastConnId) || TextUtils.equals(okhttpItemModel.lastConnId, okhttpItemModel.firstConnId) ? "1" : "0";
                reportDatas.put(prefix + "f_linkreuse", linkReuse);
                reportDatas.put(prefix + "f_ipv6", okhttpItemModel.ipv6);
                reportLongDatas.put(prefix + "v_sendsize", okhttpItemModel.sendSize);
                reportLongDatas.put(prefix + "v_recvsize", okhttpItemModel.recvSize);
                reportDatas.put(prefix + "af_index", okhttpItemModel.index + "");
                // For enhanceNet channels, the combined send and receive size is also recorded as
                // dual-network traffic whenever it is positive. Each report of a request adds it
                // again.
                boolean equals = TextUtils.equals(multiActiveInfo.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel());
                reportDatas.put(prefix + "f_ip_match", equals ? "1" : "0");
                if (equals && okhttpItemModel.sendSize + okhttpItemModel.recvSize > 0) {
                    DualNetworkEnhanceManager.getInstance().recordTraffic(okhttpItemModel.sendSize + okhttpItemModel.recvSize);
                }
            }
        } catch (Throwable th) {
            Logger2.error("RequestTimeCostMonitor", "fatal error fillOkhttpInfo:" + ThrowableUtils.stackTraceOf(th));
        }
    }


    /**
     * 单个请求记录
     */
    public static class RequestRecord {
        /************************标识位**************************/
        // 标识当前模型是否有收集到长连接的时间数据
        boolean hasCollectedLongLinkTime;
        // 标识当前请求是否结束
        boolean requestDone;

        /************************上报字段******************************/
        String traceId;
        /**
         * String fields start as "" or "0", so reports built without a long-link half carry those
         * defaults instead of null.
         */
        String reportCode = "";
        String llError = "";
        String llForeground = "";
        String llStartGround = "";
        String llEndGround = "";
        String llStartNet = "";
        String llEndNet = "";
        String llHost = "";
        String llVip = "";
        String llIpType = "";
        String llNet = "";
        String llIpv6 = "";
        String llWaitLinkState = "";
        String llMultiSet = "";
        String llIsMultiSet = "0";
        String llMultiSetLink = "0";
        String llCacheStateGslb = "0";
        String llNovaUidState = "0";
        String llLinkNovaUidState = "0";
        String llCacheStateHttpDns = "0";
        // 长连接 gslb 缓存机制状态
        String llLinkCacheStateGslb = "0";
        // 长连接 httpdns 缓存机制状态
        String llLinkCacheStateHttpDns = "0";
        String llApiHost = "";
        String llLinkType = "";
        String llZipType = "";
        // 网络切换标志位
        String llNetChangeState = "0";
        // 渠道 host
        String llChannelHost = "";

        /**
         * Long-link gaps, sizes and phase times as Titan reports them. All start at 0 and stay 0
         * until the long-link half arrives.
         */
        long llLastSendGap = 0;
        long llLastRecvGap = 0;

        long llSwitchGroundGap = 0;
        long llProcStartGap = 0;
        long llSendSize = 0;
        long llRecvSize = 0;

        // 总耗时
        long llTotalCost = 0;
        // 网络耗时
        long llNetTransfer = 0;
        // 服务器耗时
        long llSvrCost = 0;

        long llSend = 0;
        long llRecv = 0;
        long llTransfer = 0;

        /**
         * Inner implementation total. It is also the fallback response time for long-link API
         * reports.
         */
        long llInnerImpTotal = 0;
        long llApp2Native = 0;
        long llNative2Titan = 0;
        long llTitan2Mars = 0;
        long llTaskQueue = 0;
        long llGlbCost = 0;
        long llWaitLinkTime = 0;
        long llReq2Buf = 0;
        long llNetQueue = 0;
        long llNet2Titan = 0;
        long llBuf2Resp = 0;
        long llNativeOnTaskEnd = 0;
        long llBrSize = 0;
        long llBuSize = 0;
        long llErSize = 0;
        long llEuSize = 0;
        long llHttpBrSize = 0;
        long llHttpBuSize = 0;
        long llTaskEndCb = 0;
        /**
         * Long-link URL, used as the id of long-link API reports.
         */
        String llUrl = "";

        /************************上报字段******************************/

        /************************中间字段******************************/
        // 请求详情
        RequestDetail requestDetailModel;
        // 实验字段数据
        Map<String, String> expStringMap = new HashMap<>();
        Map<String, Long> expLongMap = new HashMap<>();
        /************************中间字段******************************/

        @Override
        public String toString() {
            // Dump used as the timeout error payload and as and_modelDetail. It includes
            // requestDetailModel's own toString, so its size follows that object.
            return new StringBuffer("RequestTimeCostModel{")
                    .append("traceId='")
                    .append(traceId)
                    .append('\'')
                    .append(", hasCollectTimeInfoFromLongLink=")
                    .append(hasCollectedLongLinkTime)
                    .append(", requestDone=")
                    .append(requestDone)
                    .append(", t_report_code='")
                    .append(reportCode)
                    .append('\'')
                    .append(", f_LL_error='")
                    .append(llError)
                    .append('\'')
                    .append(", f_LL_foreground='")
                    .append(llForeground)
                    .append('\'')
                    .append(", f_LL_startground='")
                    .append(llStartGround)
                    .append('\'')
                    .append(", f_LL_endground='")
                    .append(llEndGround)
                    .append('\'')
                    .append(", f_LL_startnet='")
                    .append(llStartNet)
                    .append('\'')
                    .append(", f_LL_endnet='")
                    .append(llEndNet)
                    .append('\'')
                    .append(", f_LL_host='")
                    .append(llHost)
                    .append('\'')
                    .append(", f_LL_vip='")
                    .append(llVip)
                    .append('\'')
                    .append(", f_LL_iptype='")
                    .append(llIpType)
                    .append('\'')
                    .append(", f_LL_net='")
                    .append(llNet)
                    .append('\'')
                    .append(", f_LL_ipv6='")
                    .append(llIpv6)
                    .append('\'')
                    .append(", f_LL_waitlink='")
                    .append(llWaitLinkState)
                    .append('\'')
                    .append(", f_LL_multiset='")
                    .append(llMultiSet)
                    .append('\'')
                    .append(", f_LL_ismultiset='")
                    .append(llIsMultiSet)
                    .append('\'')
                    .append(", f_LL_multisetlink='")
                    .append(llMultiSetLink)
                    .append('\'')
                    .append(", f_LL_cachestate_gslb='")
                    .append(llCacheStateGslb)
                    .append('\'')
                    .append(", f_LL_novauid_state='")
                    .append(llNovaUidState)
                    .append('\'')
                    .append(", f_LL_linknovauid_state='")
                    .append(llLinkNovaUidState)
                    .append('\'')
                    .append(", f_LL_cachestate_httpdns='")
                    .append(llCacheStateHttpDns)
                    .append('\'')
                    .append(", f_LL_linkcachestate_gslb='")
                    .append(llLinkCacheStateGslb)
                    .append('\'')
                    .append(", f_LL_linkcachestate_httpdns='")
                    .append(llLinkCacheStateHttpDns)
                    .append('\'')
                    .append(", f_LL_apihost='")
                    .append(llApiHost)
                    .append('\'')
                    .append(", f_LL_linktype='")
                    .append(llLinkType)
                    .append('\'')
                    .append(", f_LL_ziptype='")
                    .append(llZipType)
                    .append('\'')
                    .append(", f_LL_netchange_state='")
                    .append(llNetChangeState)
                    .append('\'')
                    .append(", f_LL_channel_host='")
                    .append(llChannelHost)
                    .append('\'')
                    .append(", v_LL_lastsend_gap=")
                    .append(llLastSendGap)
                    .append(", v_LL_lastrecv_gap=")
                    .append(llLastRecvGap)
                    .append(", v_LL_switchground_gap=")
                    .append(llSwitchGroundGap)
                    .append(", v_LL_procstart_gap=")
                    .append(llProcStartGap)
                    .append(", v_LL_sendsize=")
                    .append(llSendSize)
                    .append(", v_LL_recvsize=")
                    .append(llRecvSize)
                    .append(", v_LL_totalcost=")
                    .append(llTotalCost)
                    .append(", v_LL_nettransfer=")
                    .append(llNetTransfer)
                    .append(", v_LL_svrcost=")
                    .append(llSvrCost)
                    .append(", v_LL_send=")
                    .append(llSend)
                    .append(", v_LL_recv=")
                    .append(llRecv)
                    .append(", v_LL_transfer=")
                    .append(llTransfer)
                    .append(", v_LL_inner_imptotal=")
                    .append(llInnerImpTotal)
                    .append(", v_LL_app2native=")
                    .append(llApp2Native)
                    .append(", v_LL_native2titan=")
                    .append(llNative2Titan)
                    .append(", v_LL_titan2mars=")
                    .append(llTitan2Mars)
                    .append(", v_LL_taskqueue=")
                    .append(llTaskQueue)
                    .append(", v_LL_glbcost=")
                    .append(llGlbCost)
                    .append(", v_LL_waitlink=")
                    .append(llWaitLinkTime)
                    .append(", v_LL_req2buf=")
                    .append(llReq2Buf)
                    .append(", v_LL_netqueue=")
                    .append(llNetQueue)
                    .append(", v_LL_net2titan=")
                    .append(llNet2Titan)
                    .append(", v_LL_buf2resp=")
                    .append(llBuf2Resp)
                    .append(", v_LL_nativeontaskend=")
                    .append(llNativeOnTaskEnd)
                    .append(", v_LL_brsize=")
                    .append(llBrSize)
                    .append(", v_LL_busize=")
                    .append(llBuSize)
                    .append(", v_LL_ersize=")
                    .append(llErSize)
                    .append(", v_LL_eusize=")
                    .append(llEuSize)
                    .append(", v_LL_httpbrsize=")
                    .append(llHttpBrSize)
                    .append(", v_LL_httpbusize=")
                    .append(llHttpBuSize)
                    .append(", v_LL_taskendcb=")
                    .append(llTaskEndCb)
                    .append(", f_exp_map=")
                    .append(expStringMap)
                    .append(", v_exp_map=")
                    .append(expLongMap)
                    .append(", tf_LL_url='")
                    .append(llUrl)
                    .append('\'')
                    .append(", requestDetailModel=")
                    .append(requestDetailModel)
                    .append('}').toString();
        }
    }

    /**
     * Sends host-scheduling reports for hosts the helper enables. status is reportCmtv's linkType:
     * its first character selects a long-link report, the second a short-link report. Both reports
     * reuse the same three maps, so for "1100" the short-link report overwrites the shared keys
     * and keeps keys only the first one set, such as t_ipv6.
     */
    private void reportHostSchedule(String host, RequestRecord model,
                                    String status, HashMap<String, String> expStringMap, HashMap<String, Long> expLongMap, String foreground) {
        if (!isEnableReportForSchedule2(host)) {
            Logger2.info("RequestTimeCostMonitor", "reportHostSchedule: host:%s not hit pattern, return.");
            return;
        }
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> extras = new HashMap<>();
        HashMap<String, Long> longFields = new HashMap<>();

        SafeCollections.put(tags, "t_titanver", model.requestDetailModel.titanVersion);
        // t_issetlink is "1" only for the exact long-link type string "00000001".
        SafeCollections.put(tags, "t_issetlink", TextUtils.equals("00000001", model.llLinkType) ? "1" : "0");
        // Operator: "wifi" and "nonet" pass through unchanged. Any other value is kept only if the
        // helper accepts it as an operator code, otherwise it becomes "other".
        String operator = getSimOperator2();
        if (SafeCollections.stringEquals("wifi", (Object) operator) || SafeCollections.stringEquals("nonet", (Object) operator)) {
            SafeCollections.put(tags, "t_operator", TextUtils.isEmpty(operator) ? "-" : operator);
        } else {
            if (isValidOperatorCode2(operator)) {
                SafeCollections.put(tags, "t_operator", TextUtils.isEmpty(operator) ? "-" : operator);
            } else {
                SafeCollections.put(tags, "t_operator", "other");
            }
        }
        String appId = String.valueOf(RequestMonitorHolder.getHelper().getAppid());
        SafeCollections.put(tags, "t_appid", TextUtils.isEmpty(appId) ? "-" : appId);
        SafeCollections.put(tags, "t_host", host);
        // Real host and path are read from reportCmtv's extras map, so this must run before that
        // map loses f_path.
        SafeCollections.put(tags, "t_realhost",
                SafeCollections.get(expStringMap, "f_channel_host") != null ? SafeCollections.get(expStringMap, "f_channel_host") : "-");

        SafeCollections.put(extras, "f_operator", TextUtils.isEmpty(operator) ? "-" : operator);
        SafeCollections.put(extras, "f_path", SafeCollections.get(expStringMap, "f_path") != null ? SafeCollections.get(expStringMap, "f_path") : "-");
        SafeCollections.put(extras, "real_cip", TextUtils.isEmpty(model.requestDetailModel.realCip) ? "-" : model.requestDetailModel.realCip);
        SafeCollections.put(extras, "f_cache_cip", TextUtils.isEmpty(model.requestDetailModel.cacheCip) ? "-" : model.requestDetailModel.cacheCip);

        PnetDetailModelItem pnetModel;
        RequestDetail.RetryDetailModel retryModel;
        // status 第一位为 '1' 上报长连接数据, 第二位为 '1' 上报短连接数据
        if (SafeCollections.stringLength(status) >= 4) {
            if (status.charAt(0) == '1') {
                // 如果走的长连接，则上报长连接数据
                SafeCollections.put(tags, "t_foreground", model.llForeground);
                SafeCollections.put(tags, "t_linktype", "1");
                // A positive Titan error code replaces the reported code; otherwise the record's
                // t_report_code and error string are used.
                if (model.requestDetailModel.titanErrorCode > 0) {
                    SafeCollections.put(tags, "t_code", String.valueOf(model.requestDetailModel.titanErrorCode));
                    SafeCollections.put(extras, "f_error", String.valueOf(model.requestDetailModel.titanErrorCode));
                } else {
                    SafeCollections.put(tags, "t_code", model.reportCode);
                    SafeCollections.put(extras, "f_error", TextUtils.isEmpty(model.llError) ? "-" : model.llError);
                }
                SafeCollections.put(tags, "t_iptype", TextUtils.isEmpty(model.llIpType) ? "-" : model.llIpType);
                String vip = model.llVip;
                // A local vip becomes "local" in the tag but stays as it is in f_vip.
                if (isLocalVip2(vip)) {
                    SafeCollections.put(tags, "t_vip", "local");
                } else {
                    SafeCollections.put(tags, "t_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                }
                if (!TextUtils.isEmpty(vip)) {
                    if (IpAddressUtils.isIpv6Address(vip)) {
                        SafeCollections.put(tags, "t_ipv6", "1");
                    } else if (IpAddressUtils.isIpv4Address(vip)) {
                        SafeCollections.put(tags, "t_ipv6", "0");
                    } else {
                        SafeCollections.put(tags, "t_ipv6", "-");
                    }
                } else {
                    SafeCollections.put(tags, "t_ipv6", "-");
                }
                SafeCollections.put(extras, "f_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                SafeCollections.put(extras, "f_cachestate_gslb", TextUtils.isEmpty(model.llLinkCacheStateGslb) ? "-" : model.llLinkCacheStateGslb);
                SafeCollections.put(extras, "f_ismultiset", TextUtils.isEmpty(model.llIsMultiSet) ? "-" : model.llIsMultiSet);

                // Long-link totals come straight from the record.
                SafeCollections.put(longFields, "v_totalcost", Long.valueOf(model.llTotalCost));
                SafeCollections.put(longFields, "v_svrcost", Long.valueOf(model.llSvrCost));
                SafeCollections.put(longFields, "v_networkcost", Long.valueOf(model.llNetTransfer));

                CustomReportParams report = new CustomReportParams.Builder()
                        .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().hostScheduleGroupId)
                        .setTags(tags)
                        .setExtras(extras)
                        .setLongFields(longFields)
                        .build();

                EventTracker.getInstance().report(report);
                Logger2.debug("RequestTimeCostMonitor", "reportHostSchedule titan: tags" + tags + " fields:" + extras +  " data:" + longFields);
            }
            if (status.charAt(1) == '1') {
                SafeCollections.put(tags, "t_foreground", foreground);
                SafeCollections.put(tags, "t_linktype", "2");
                pnetModel = null;
                if (model.requestDetailModel.pnetDetailModel != null) {
                    pnetModel = model.requestDetailModel.pnetDetailModel.getLastPnetDetailModel();
                }
                retryModel = model.requestDetailModel.getRetryDetail();
                // Short-link code: a retry detail with a positive error code wins, then the
                // f_SL_error value from reportCmtv. A pnet request without a retry detail uses the
                // item error, and with nothing available the code is "-1".
                if (retryModel != null) {
                    if (retryModel.errorCode > 0) {
                        SafeCollections.put(tags, "t_code", String.valueOf(retryModel.errorCode));
                        SafeCollections.put(extras, "f_error", String.valueOf(retryModel.errorCode));
                    } else {
                        SafeCollections.put(tags, "t_code", SafeCollections.get(expStringMap, "f_SL_error") != null ? SafeCollections.get(expStringMap, "f_SL_error") : "-");
                        SafeCollections.put(extras, "f_error", SafeCollections.get(expStringMap, "f_SL_error") != null ? SafeCollections.get(expStringMap, "f_SL_error") : "-");
                    }
                } else if (model.requestDetailModel.isPnetRequest && pnetModel != null) {
                    SafeCollections.put(tags, "t_code", String.valueOf(pnetModel.err));
                    SafeCollections.put(extras, "f_error", String.valueOf(pnetModel.err));
                } else {
                    SafeCollections.put(tags, "t_code", "-1");
                    SafeCollections.put(extras, "f_error", "-");
                }

                // Short-link ip type, vip and cache state are read back from reportCmtv's extras
                // and the totals from its long map, each defaulting to "-" or 0.
                SafeCollections.put(tags, "t_iptype", SafeCollections.get(expStringMap, "f_SL_iptype") != null ? SafeCollections.get(expStringMap, "f_SL_iptype") : "-");
                String vip = SafeCollections.get(expStringMap, "f_SL_vip");
                if (isLocalVip2(vip)) {
                    SafeCollections.put(tags, "t_vip", "local");
                } else {
                    SafeCollections.put(tags, "t_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                }

                SafeCollections.put(extras, "f_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                SafeCollections.put(extras, "f_cachestate_gslb", SafeCollections.get(expStringMap, "f_SL_cachestate_gslb") != null ? SafeCollections.get(expStringMap, "f_SL_cachestate_gslb") : "-");
                SafeCollections.put(extras, "f_ismultiset", TextUtils.isEmpty(model.requestDetailModel.multiSetFlag) ? "-" : model.requestDetailModel.multiSetFlag);

                Long totalCostLong = SafeCollections.get(expLongMap, "v_SL_totalcost");
                SafeCollections.put(longFields, "v_totalcost", totalCostLong == null ? Long.valueOf(0L) : totalCostLong);

                Long svrCostLong = SafeCollections.get(expLongMap, "v_SL_svrcost");
                SafeCollections.put(longFields, "v_svrcost", svrCostLong == null ? Long.valueOf(0L) : svrCostLong);

                Long networkCostLong = SafeCollections.get(expLongMap, "v_SL_nettransfer");
                SafeCollections.put(longFields, "v_networkcost", networkCostLong == null ? Long.valueOf(0L) : networkCostLong);

                CustomReportParams report = new CustomReportParams.Builder()
                        .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().hostScheduleGroupId)
                        .setTags(tags)
                        .setExtras(extras)
                        .setLongFields(longFields)
                        .build();
                EventTracker.getInstance().report(report);
                Logger2.debug("RequestTimeCostMonitor", "reportHostSchedule short link: tags" + tags + " fields:" + extras +  " data:" + longFields);
            }
        }
    }

    /**
     * Budget check on v_totalcost, v_LL_totalcost and v_SL_totalcost, where a missing value counts
     * as 0. With default limits the total budget is 15000 ms for "1000", 55000 for "0100" (110000
     * doubled), 65000 for "1100" (120000 doubled) and 75000 for any other status. The long-link
     * total must also stay within 15000 and the short-link total within 55000. A null map passes.
     */
    private boolean isWithinLimit(Map<String, Long> expLongMap, String ll_status, boolean allowDoubleTimeLimit) {
        if (expLongMap == null) {
            return true;
        }
        long totalCost = SafeCollections.get(expLongMap, "v_totalcost") != null ? NullUnboxGuard.unboxLong(SafeCollections.get(expLongMap, "v_totalcost")) : 0;
        long llTotalCost = SafeCollections.get(expLongMap, "v_LL_totalcost") != null ? NullUnboxGuard.unboxLong(SafeCollections.get(expLongMap, "v_LL_totalcost")) : 0;
        long slTotalCost = SafeCollections.get(expLongMap, "v_SL_totalcost") != null ? NullUnboxGuard.unboxLong(SafeCollections.get(expLongMap, "v_SL_totalcost")) : 0;

        long expectDuration = quicLimit + titanLimit + okhttpLimit + bufferLimit;
        if (TextUtils.equals(ll_status, "1000")) {
            expectDuration = titanLimit + bufferLimit;
        } else if (TextUtils.equals(ll_status, "0100")) {
            expectDuration = allowDoubleTimeLimit ? (okhttpLimit + bufferLimit) * 2 : okhttpLimit + bufferLimit;
        } else if (TextUtils.equals(ll_status, "1100")) {
            expectDuration = titanLimit + (allowDoubleTimeLimit ? (okhttpLimit + bufferLimit) * 2 : okhttpLimit + bufferLimit);
        }

        // QUIC 耗时按 0 计
        return totalCost <= expectDuration &&
                0 <= quicLimit + bufferLimit &&
                llTotalCost <= titanLimit + bufferLimit &&
                slTotalCost <= okhttpLimit + bufferLimit;
    }

    /**
     * Foreground state from the helper, used when the current end state is sampled.
     */
    public static boolean isForeground3() {
        return RequestMonitorHolder.getHelper().isForeground();
    }

    public static long getProcessAliveDuration2() {
        return RequestMonitorHolder.getHelper().getProcessAliveDuration();
    }

    /**
     * Maps NetworkCacheUtils' statistics codes to names, with unknown codes giving "other". This
     * table differs from getNetworkName: here 5 is "wap", 6 is "5G" and -1 is "nonet".
     */
    public static String getNetworkType() {
        int type = NetworkCacheUtils.getStatisticsNetType();
        if (type == -1) {
            return "nonet";
        } else if (type == 2) {
            return "2G";
        } else if (type == 3) {
            return "3G";
        } else if (type == 4) {
            return "4G";
        } else if (type == 6) {
            return "5G";
        } else if (type == 1) {
            return "wifi";
        } else if (type == 5) {
            return "wap";
        } else {
            return "other";
        }
    }

    // "6"、"7"、"8" 统一映射为 "4"
    private static String mapLegacyNetCode(String code) {
        int index;
        // Switches on the string hash. A one-character string hashes to its char code, so 54, 55
        // and 56 are "6", "7" and "8", and the equality check rules out other strings with those
        // hashes. Any other input, e.g. "4" or "0", is returned unchanged.
        switch (SafeCollections.stringHashCode(code)) {
            case 54:
                index = SafeCollections.stringEquals(code, (Object) "6") ? 0 : -1;
                break;
            case 55:
                index = SafeCollections.stringEquals(code, (Object) "7") ? 1 : -1;
                break;
            case 56:
                index = SafeCollections.stringEquals(code, (Object) "8") ? 2 : -1;
                break;
            default:
                index = -1;
                break;
        }
        if (index != 0 && index != 1 && index != 2) {
            return code;
        }
        return "4";
    }

    private static String intToString(int num) {
        return String.valueOf(num);
    }

    /**
     * These four methods pass straight through to the helper from RequestMonitorHolder.
     */
    private String getSimOperator2() {
        return RequestMonitorHolder.getHelper().getSimOperator();
    }

    private boolean isLocalVip2(String vip) {
        return RequestMonitorHolder.getHelper().isLocalVip(vip);
    }

    private boolean isValidOperatorCode2(String mcc_mnc) {
        return RequestMonitorHolder.getHelper().isValidOperatorCode(mcc_mnc);
    }

    private boolean isEnableReportForSchedule2(String host) {
        return RequestMonitorHolder.getHelper().isEnableReportForSchedule(host);
    }

    /**
     * Null or empty input is returned as is and never passed to UrlUtils2.
     */
    private static String normalizeHost(String originalHost) {
        if (TextUtils.isEmpty(originalHost)) {
            return originalHost;
        }
        return UrlUtils2.normalizeHost(originalHost);
    }

    /**
     * pair.first true means the code is in the ignore list and the API report is skipped;
     * pair.second is the code to report. The first code is used only when the flag is set and that
     * code is non-zero: (true, 0, 7) gives 7, (true, 3, 7) gives 3, and (false, 3, 7) gives 7. A
     * null list ignores nothing.
     */
    public Pair<Boolean, Integer> resolveAllowedCode(boolean hasPnetModel, int llErrCode, int fallbackCode) {
        int useErrCode = hasPnetModel && llErrCode != 0 ? llErrCode : fallbackCode;
        List<Integer> codes = this.allowedCodes;
        boolean enableLogger = codes != null && codes.contains(useErrCode);
        return new Pair<>(enableLogger, useErrCode);
    }

    /**
     * Names for pnet network type codes: 0 nonet, 1 wifi, 2 to 5 as 2G to 5G, and anything else
     * "other".
     */
    private static String getNetworkName(int networkType) {
        if (networkType == 2) {
            return "2G";
        } else if (networkType == 3) {
            return "3G";
        } else if (networkType == 4) {
            return "4G";
        } else if (networkType == 5) {
            return "5G";
        } else if (networkType == 1) {
            return "wifi";
        } else if (networkType == 0) {
            return "nonet";
        } else {
            return "other";
        }
    }

}
