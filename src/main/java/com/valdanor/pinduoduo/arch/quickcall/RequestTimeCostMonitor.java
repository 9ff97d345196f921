/*
 * Tracks the time each network request spends on the client, the network and the server, and
 * reports those numbers per request path. Callers pass a traceId at each stage (start, link
 * choice, long-link and short-link results, JSON parsing, end), and each call posts a task to one
 * work Handler that fills a RequestTimeCostModel kept in a map by traceId. A model is removed and
 * handed to reportCMTV once the request is done and its link data is complete, or it is dropped
 * silently after MONITOR_TIMEOUT. An A/B flag turns the whole monitor on or off, and a config list
 * of paths decides which finished models are actually sent to ReportManager.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.Handler;
import android.text.TextUtils;

import com.valdanor.core.ab.listener.AbChangeListener;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.core.config.ConfigCenter;
import com.valdanor.core.config.ConfigListener;
import com.valdanor.core.log.Logger;
import com.valdanor.core.report.ReportManager;
import com.valdanor.pinduoduo.basekit.util.JsonUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestTimeCostMonitor {

    /**
     * Group id passed as the first argument to ReportManager.report for every record this class
     * sends.
     */
    private static final int GROUPID_FOR_RequestTimeCostMonitor = 10304;

    /**
     * ConfigCenter key whose value is a JSON array of path strings; only finished requests whose
     * URI path is in that array are reported.
     */
    private static final String CONFIG_ENABLE_MONITOR_API_LISTS = "Network.config_enable_monitor_api_lists";

    /**
     * traceId prefix that qCEnd checks; such ids only finish there when httpCallNoCallBack was
     * called first, otherwise httpCallEnd finishes them.
     */
    public static final String PREFIX_FOR_HTTPCALL_TRACEID = "httpCall";

    /**
     * traceId prefix for which qCEnd always marks the request done.
     */
    public static final String PREFIX_FOR_QUICKCALL_TRACEID = "quickCall";

    private static final String TAG = "RequestTimeCostMonitor";

    /**
     * Shared by all instances; until setBizFuncDeleagate is called, both network type and process
     * alive time are recorded as -1.
     */
    private static BizFuncDeleagate bizFuncDeleagate = new BizFuncDeleagate() {
        @Override
        public int getNetworkType() {
            return -1;
        }

        @Override
        public long getProcessAliveDuration() {
            return -1;
        }
    };
    /**
     * Milliseconds a model may stay in the map after it is created (20 000 ms = 20 s);
     * clearReqeustTimeOutModel drops it after that without reporting.
     */
    private long MONITOR_TIMEOUT = 20 * 1000;
    private static volatile RequestTimeCostMonitor sInstance;
    /**
     * Wall-clock time of the last network change; reportCMTV sends the time elapsed since then as
     * networkChangeDuration.
     */
    public long lastTimeNetworkChange = 0;

    public String enableMonitorApiJson = "";
    /**
     * Starts as true, so requests begun before the first onForeground call are recorded as
     * foreground.
     */
    public boolean isForeground = true;
    /**
     * In-flight models keyed by traceId; every read and write runs inside a task posted to
     * workHandler, so the map is only touched on that handler's thread.
     */
    private final HashMap<String, RequestTimeCostModel> requestTimeCostModelHashMap = new HashMap<>();
    /**
     * Master switch from A/B testing; when false every public recording method returns at once and
     * reportCMTV sends nothing.
     */
    private boolean enableMonitorApi = false;
    /**
     * Static A/B flag that only controls the detailed info logs; some completion logs in qCEnd and
     * reportCMTV are written regardless.
     */
    private static boolean enableLogger = false;

    /**
     * Paths accepted by enableReport; filled from CONFIG_ENABLE_MONITOR_API_LISTS at construction
     * and on each config change.
     */
    private Set<String> enableMonitorApiSet = new HashSet<>();
    private Handler workHandler = QuickCallWorkHandler.getWorkHandler();

    /**
     * A null delegate is ignored, so the previous one (the -1 default at first) stays in use.
     */
    public static void setBizFuncDeleagate(BizFuncDeleagate bizFuncDeleagate) {
        if (bizFuncDeleagate != null) {
            RequestTimeCostMonitor.bizFuncDeleagate = bizFuncDeleagate;
            Logger.info(TAG, "setBizFuncDeleagate:%s", bizFuncDeleagate);
        }
    }

    /**
     * Callers take a snapshot of this flag on their own thread before posting, so the value stored
     * in a model is the one at call time.
     */
    public void onForeground(final boolean foreground) {
        isForeground = foreground;
        Logger.info(TAG, "RequestTimeCostMonitor:onForeground:%s", foreground);
    }

    public void setLastTimeNetworkChange(long tempTimeStamp) {
        lastTimeNetworkChange = tempTimeStamp;
        Logger.info(TAG, "lastTimeNetworkChange:%d", tempTimeStamp);
    }

    /**
     * An empty or null config leaves the set untouched, and null entries in the parsed list are
     * skipped. Paths are only added here, so a path listed in an earlier config stays enabled
     * after a later config drops it.
     */
    private void updateEnableMonitorApis(String config, boolean isInit) {
        if (!TextUtils.isEmpty(config)) {
            List<String> monitorApis = JsonUtils.parseList(config, String.class);
            for (String api : monitorApis) {
                if (api != null) {
                    enableMonitorApiSet.add(api);
                }
            }
            Logger.info(TAG, "isInit:%s,updateEnableMonitorApis:%s", isInit, enableMonitorApiSet.toString());
        }
    }

    /**
     * Reads the two A/B flags and the path list once, then registers listeners that re-read them
     * on change. lastTimeNetworkChange starts at construction time, so networkChangeDuration is
     * measured from here until the first setLastTimeNetworkChange call.
     */
    private RequestTimeCostMonitor() {
        enableMonitorApi = AbTestManager.getInstance().isFlowControl("ab_enable_monitor_api_time_cost_5140", false);
        enableLogger = AbTestManager.getInstance().isFlowControl("ab_enable_logger_monitor_5140", false);
        Logger.info(TAG, "init enableMonitorApi:%s", enableMonitorApi);
        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enableMonitorApi = AbTestManager.getInstance().isFlowControl("ab_enable_monitor_api_time_cost_5140", false);
                enableLogger = AbTestManager.getInstance().isFlowControl("ab_enable_logger_monitor_5140", false);
                Logger.info(TAG, "onABChanged enableMonitorApi:%s", enableMonitorApi);
            }
        });

        enableMonitorApiJson = ConfigCenter.getInstance().getConfiguration(CONFIG_ENABLE_MONITOR_API_LISTS, "");
        Logger.info(TAG, "init enableMonitorApiJson:%s", enableMonitorApiJson);
        updateEnableMonitorApis(enableMonitorApiJson, true);
        // Uses the listener's content argument as the new JSON list and merges it into
        // enableMonitorApiSet.
        ConfigCenter.getInstance().registerListener(CONFIG_ENABLE_MONITOR_API_LISTS, new ConfigListener() {
            @Override
            public void onConfigChanged(String key, String value, String content) {
                enableMonitorApiJson = content;
                updateEnableMonitorApis(enableMonitorApiJson, false);
            }
        });
        // Seeds the network-change time so that networkChangeDuration never counts from zero
        // epoch.
        lastTimeNetworkChange = System.currentTimeMillis();
    }

    /**
     * Supplies the network type and process alive time from outside; both values are stored in the
     * model when it is created, and network type again when the request ends.
     */
    public interface BizFuncDeleagate {
        int getNetworkType();

        long getProcessAliveDuration();
    }


    /**
     * Double-checked locking; sInstance is volatile so a thread that sees it non-null also sees a
     * fully constructed monitor.
     */
    public static RequestTimeCostMonitor getInstance() {
        if (sInstance == null) {
            synchronized (RequestTimeCostMonitor.class) {
                if (sInstance == null) {
                    sInstance = new RequestTimeCostMonitor();
                }
            }
        }
        return sInstance;

    }

    /**
     * Creates the model for a request and stores its start time and foreground state, both taken
     * on the caller's thread. If the traceId is already in the map, only an error is logged: the
     * existing entry is replaced and a second timeout is scheduled, and whichever timeout fires
     * first removes the entry under this id.
     */
    public void httpCallStart(final String traceId) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            Logger.error(TAG, "httpCallStart:traceId is null");
            return;
        }
        final RequestTimeCostModel requestTimeCostModel = new RequestTimeCostModel();
        requestTimeCostModel.traceId = traceId;
        requestTimeCostModel.apiStartTs = System.currentTimeMillis();
        requestTimeCostModel.startApiForeground = isForeground;
        // The map insert, the delegate calls and the timeout scheduling all run on the work
        // thread, so later calls for the same traceId, which post to the same handler, find the
        // model in place.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (requestTimeCostModelHashMap.containsKey(traceId)) {
                    Logger.error(TAG, "traceId:%s has exist!!", traceId);
                }
                requestTimeCostModel.startNetWorkType = bizFuncDeleagate.getNetworkType();
                requestTimeCostModel.processAliveTime = bizFuncDeleagate.getProcessAliveDuration();
                requestTimeCostModelHashMap.put(traceId, requestTimeCostModel);
                clearReqeustTimeOutModel(traceId);
                if (enableLogger)
                    Logger.info(TAG, "httpCallStart->traceId:%s,apiStartTs:%d,startApiForeground:%s,startNetWorkType:%d", requestTimeCostModel.traceId,
                            requestTimeCostModel.apiStartTs, requestTimeCostModel.startApiForeground,
                            requestTimeCostModel.startNetWorkType);
            }
        });
    }

    /**
     * Marks that the request finishes without its own callback; qCEnd then completes an
     * httpCall-prefixed traceId itself instead of waiting for httpCallEnd. Unknown traceIds are
     * ignored.
     */
    public void httpCallNoCallBack(final String traceId) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.httpCallnoCallBack = true;
                }
            }
        });
    }

    /**
     * Records the start timestamp used by qCEnd and whether this request may be reported at all.
     * If no model exists yet, it creates one with start network type, foreground state and process
     * alive time, and schedules its timeout. enableReportThisApi is set only here, so a request
     * that never passes through qCStart with true is never reported.
     */
    public void qCStart(final String traceId, final boolean controlReport) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        final long tempTs = System.currentTimeMillis();
        final boolean tempForeground = isForeground;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel == null) {
                    requestTimeCostModel = new RequestTimeCostModel();
                    requestTimeCostModel.traceId = traceId;
                    requestTimeCostModel.processAliveTime = bizFuncDeleagate.getProcessAliveDuration();
                    requestTimeCostModelHashMap.put(traceId, requestTimeCostModel);
                    clearReqeustTimeOutModel(traceId);
                    requestTimeCostModel.startNetWorkType = bizFuncDeleagate.getNetworkType();
                    requestTimeCostModel.startApiForeground = tempForeground;
                    if (enableLogger) {
                        Logger.info(TAG, "qCstart->traceId:%s,startNetworkType:%d,startApiForeground:%s", requestTimeCostModel.traceId,
                                requestTimeCostModel.startNetWorkType, requestTimeCostModel.startApiForeground);
                    }
                }
                // Set even when the model already came from httpCallStart, so the last qCStart
                // call decides reporting.
                requestTimeCostModel.enableReportThisApi = controlReport;
                requestTimeCostModel.qCApiStartTs = tempTs;
                if (enableLogger) {
                    Logger.info(TAG, "qCStart->traceId:%s,enableReportThisApi:%s,qcApiStartTs:%d", requestTimeCostModel.traceId,
                            requestTimeCostModel.enableReportThisApi, requestTimeCostModel.qCApiStartTs);
                }
            }
        });
    }


    /**
     * Stores a cost that reportCMTV sends as the sendWithTitan metric; ignored when no model
     * exists for the traceId.
     */
    public void sendWithTitanCost(final String traceId, final long cost) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.sendWithTitanCost = cost;
                    if (enableLogger)
                        Logger.info(TAG, "sendWithTitanCost->traceId:%s,cost:%d", requestTimeCostModel.traceId, requestTimeCostModel.sendWithTitanCost);
                }
            }
        });
    }


    /**
     * Makes the three link-mode flags mutually exclusive with short link chosen; with this flag,
     * the end call reports at once without waiting for long-link data.
     */
    public void onlyshortLink(final String traceId) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.onlyShortLink = true;
                    requestTimeCostModel.onlyLongLink = false;
                    requestTimeCostModel.longLink2ShortLink = false;
                    if (enableLogger)
                        Logger.info(TAG, "onlyshortLink->traceId:%s", requestTimeCostModel.traceId);


                }
            }
        });
    }


    /**
     * Sets long link as the only mode; the report then waits for both long-link api info and
     * long-link time info as well as the end call.
     */
    public void onlyLongLink(final String traceId) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.onlyShortLink = false;
                    requestTimeCostModel.onlyLongLink = true;
                    requestTimeCostModel.longLink2ShortLink = false;
                    if (enableLogger)
                        Logger.info(TAG, "onlyLongLink->traceId:%s", requestTimeCostModel.traceId);
                }
            }
        });
    }


    /**
     * Switches to the long-to-short mode only if short link alone was not chosen already, so an
     * earlier onlyshortLink call wins over this one.
     */
    public void longlink2shortLink(final String traceId) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    if (!requestTimeCostModel.onlyShortLink) {
                        requestTimeCostModel.onlyLongLink = false;
                        requestTimeCostModel.longLink2ShortLink = true;
                        if (enableLogger)
                            Logger.info(TAG, "longlink2shortLink->traceId:%s,longLink2ShortLink:true", requestTimeCostModel.traceId);
                    }
                    if (enableLogger)
                        Logger.info(TAG, "longlink2shortLink->traceId:%s", requestTimeCostModel.traceId);
                }
            }
        });
    }


    /**
     * Stores the long-link codes and cost, then marks long-link api info as collected. This is one
     * of three events the long-link report waits for, together with recordLongLinkTimeInfo and the
     * end call; whichever runs last removes the model and reports it.
     */
    public void recordLongLinkApiInfo(final String traceId, final String _url, final int statusCode, final int bizCode, final int errorCode, final long longlink_taskCost) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    try {
                        requestTimeCostModel.longlink_statusCode = statusCode;
                        requestTimeCostModel.longlink_bizCode = bizCode;
                        requestTimeCostModel.longlink_errorCode = errorCode;
                        requestTimeCostModel.longlink_taskCost = longlink_taskCost;

                        if (enableLogger) {
                            Logger.info(TAG, "recordLongLinkApiInfo->traceId:%s,longlink_statusCode:%d,longlink_bizCode:%d,longlink_errorCode:%d",
                                    requestTimeCostModel.traceId, requestTimeCostModel.longlink_statusCode, requestTimeCostModel.longlink_bizCode, requestTimeCostModel.longlink_errorCode);
                        }

                        // Short-link data takes priority: URL parts and the shared status, biz and
                        // error codes come from the long link only when recordShortLinkApiInfo has
                        // not run for this request.
                        if (!requestTimeCostModel.hasCollectshortLinkApiInfo) {
                            // new URI throws on a malformed URL; the catch below logs it, and the
                            // long-link codes assigned above the parse are kept.
                            URI url = new URI(_url);
                            requestTimeCostModel.scheme = url.getScheme();
                            requestTimeCostModel.path = url.getPath();
                            requestTimeCostModel.host = url.getHost();
                            requestTimeCostModel.query = url.getQuery();
                            requestTimeCostModel.statusCode = statusCode;
                            requestTimeCostModel.bizCode = bizCode;
                            requestTimeCostModel.errorCode = errorCode;
                            if (enableLogger)
                                Logger.info(TAG, "recordLongLinkApiInfo->traceId:%s,scheme:%s,path:%s,host:%s,query:%s,statusCode:%d,bizCode:%d,errorCode:%d",
                                        requestTimeCostModel.traceId,
                                        requestTimeCostModel.scheme, requestTimeCostModel.path,
                                        requestTimeCostModel.host, requestTimeCostModel.query,
                                        requestTimeCostModel.statusCode, requestTimeCostModel.bizCode,
                                        requestTimeCostModel.errorCode);
                        }
                    } catch (Throwable e) {
                        Logger.error(TAG, "recordLongLinkApiInfo:e:%s  url:%s", e.getMessage(), _url);
                    }
                    // Set outside the try, so a failed URL parse still counts as collected and
                    // does not block the report.
                    requestTimeCostModel.hasCollectApiInfoFromLonglink = true;
                    // Requires long-link mode, long-link time info and a finished request; with
                    // onlyShortLink the report is left to the end call instead.
                    if (((requestTimeCostModel.onlyLongLink || requestTimeCostModel.longLink2ShortLink) && requestTimeCostModel.hasCollectTimeInfoFromLongLink && requestTimeCostModel.requestDone)) {
                        requestTimeCostModelHashMap.remove(traceId);
                        if (enableLogger)
                            Logger.info(TAG, "recordLongLinkApiInfo->traceId:%s,reportCMTV", requestTimeCostModel.traceId);
                        reportCMTV(requestTimeCostModel);
                    }
                }
            }
        });
    }


    /**
     * Stores long-link sizes and timing split out of the data map and marks long-link time info as
     * collected, reporting if this is the last of the three long-link events. A null map records
     * every value as 0.
     */
    public void recordLongLinkTimeInfo(final String traceId, final long cost, Map<String, Long> data) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        // The map values are read on the caller's thread so the posted task only captures plain
        // longs.
        final long longLinkSendSize = data != null ? data.get("tv_sendsize") : 0;
        final long longLinkRecvSize = data != null ? data.get("tv_recvsize") : 0;
        final long totalServerTime = data != null ? data.get("tv_gw_cost") : 0;
        final long sendCost = data != null ? data.get("tv_send") : 0;
        final long transferCost = data != null ? data.get("tv_transfer") : 0;
        final long recvCost = data != null ? data.get("tv_recv") : 0;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.longlink_sendsize = longLinkSendSize;
                    requestTimeCostModel.longlink_recvsize = longLinkRecvSize;
                    // Network cost is the sum of send, transfer and receive; for example 30 + 80 +
                    // 40 gives longlink_networkCost 150.
                    requestTimeCostModel.longlink_networkCost = sendCost + transferCost + recvCost;
                    requestTimeCostModel.longlink_serverCost = totalServerTime;
                    if (enableLogger)
                        Logger.info(TAG, "recordLongLinkTimeInfo->traceId:%s,longlink_sendSize:%d,longlink_recvsize:%d",
                                requestTimeCostModel.traceId, requestTimeCostModel.longlink_sendsize, requestTimeCostModel.longlink_recvsize);
                    // As with the api info, the shared totals come from the long link only when
                    // short-link info has not been recorded; the longlink_ fields are filled
                    // either way.
                    if (!requestTimeCostModel.hasCollectshortLinkApiInfo) {
                        requestTimeCostModel.totalServerTime = totalServerTime;
                        requestTimeCostModel.sendSize = longLinkSendSize;
                        requestTimeCostModel.recvSize = longLinkRecvSize;
                        requestTimeCostModel.totalNetworkTime = sendCost + transferCost + recvCost;
                        if (enableLogger)
                            Logger.info(TAG, "recordLongLinkTimeInfo->traceId:%s,totalServerTime:%d,sendSize:%d,recvSize:%d,totalNetworkTime:%d",
                                    requestTimeCostModel.traceId, requestTimeCostModel.totalServerTime,
                                    requestTimeCostModel.sendSize, requestTimeCostModel.recvSize, requestTimeCostModel.totalNetworkTime);
                    }
                    requestTimeCostModel.hasCollectTimeInfoFromLongLink = true;
                    // Same completion rule as in recordLongLinkApiInfo; the two methods and the
                    // end calls may run in any order.
                    if ((requestTimeCostModel.onlyLongLink || requestTimeCostModel.longLink2ShortLink) && requestTimeCostModel.hasCollectApiInfoFromLonglink && requestTimeCostModel.requestDone) {
                        requestTimeCostModelHashMap.remove(requestTimeCostModel.traceId);
                        if (enableLogger)
                            Logger.info(TAG, "recordLongLinkTimeInfo->traceid:%s,reportCMTV", requestTimeCostModel.traceId);
                        reportCMTV(requestTimeCostModel);
                    }
                }
            }
        });
    }


    /**
     * Fills the shared URL, size, code and timing fields from the short link, overwriting any
     * values taken from the long link. It only records data; the report for a short-link request
     * happens in qCEnd or httpCallEnd, so this must reach the work thread before the end call
     * does.
     */
    public void recordShortLinkApiInfo(final String traceId, final String _url, final int statusCode, final int bizCode, final int errorCode, final long networkCost, final long sendlen, final long recvlen, final String abtestKey, final String cacheInfo, final String serverCost) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    // Set before the URL parse, so network time and the short-link flag hold even
                    // when the URL is malformed.
                    requestTimeCostModel.totalNetworkTime = networkCost;
                    requestTimeCostModel.hasCollectshortLinkApiInfo = true;
                    try {
                        URI url = new URI(_url);
                        requestTimeCostModel.scheme = url.getScheme();
                        requestTimeCostModel.path = url.getPath();
                        requestTimeCostModel.host = url.getHost();
                        requestTimeCostModel.query = url.getQuery();
                        requestTimeCostModel.sendSize = sendlen;
                        requestTimeCostModel.recvSize = recvlen;
                        requestTimeCostModel.statusCode = statusCode;
                        requestTimeCostModel.bizCode = bizCode;
                        requestTimeCostModel.errorCode = errorCode;
                        // serverCost arrives as text; "85" becomes 85. On a null or non-numeric
                        // value totalServerTime keeps its previous value, which may come from the
                        // long link.
                        try {
                            requestTimeCostModel.totalServerTime = Long.valueOf(serverCost);
                        } catch (Throwable e) {
                            Logger.error(TAG, "recordShortLinkApiInfo totalServerTime fail:%s", serverCost);
                        }
                        if (enableLogger) {
                            Logger.info(TAG, "recordShortLinkApiInfo->traceId:%s,totalNetworkTime:%d,scheme:%s,path:%s,host:%s,query:%s,sendSize:%d,recvSize:%d,statusCode:%d,bizCode:%d",
                                    requestTimeCostModel.traceId,
                                    requestTimeCostModel.totalNetworkTime,
                                    requestTimeCostModel.scheme,
                                    requestTimeCostModel.path,
                                    requestTimeCostModel.host,
                                    requestTimeCostModel.query,
                                    requestTimeCostModel.sendSize,
                                    requestTimeCostModel.recvSize,
                                    requestTimeCostModel.statusCode,
                                    requestTimeCostModel.bizCode);
                        }
                    } catch (Throwable e) {
                        Logger.error(TAG, "recordShortLinkApiInfo-traceId:%s error:%s url:%s", traceId, e.getMessage(), _url);
                    }
                }
            }
        });
    }

    /**
     * Stores a JSON parse cost that reportCMTV sends as qcParseJson; ignored for unknown traceIds.
     */
    public void qCJsonParseCost(final String traceId, final long cost) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.qcParseJsonCost = cost;
                    if (enableLogger)
                        Logger.info(TAG, "qCJsonParseCost->traceId:%s,qcParseJsonCost:%d", requestTimeCostModel.traceId,
                                requestTimeCostModel.qcParseJsonCost);
                }
            }
        });
    }

    /**
     * Stores a JSON parse cost that reportCMTV sends as hcParseJson; ignored for unknown traceIds.
     */
    public void hCJsonParseCost(final String traceId, final long cost) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.hcParseJsonCost = cost;
                    if (enableLogger) {
                        Logger.info(TAG, "hCJsonParseCost->traceId:%s,hcParseJsonCost:%d", requestTimeCostModel.traceId,
                                requestTimeCostModel.hcParseJsonCost);
                    }
                }
            }
        });
    }


    /**
     * Ends the request timed from qCStart. The end timestamp and foreground state are taken on the
     * caller's thread, and the end time is stored even when this call does not finish the request.
     */
    public void qCEnd(final String traceId) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        final long tempTs = System.currentTimeMillis();
        final boolean tempForeground = isForeground;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.qCApiEndTs = tempTs;
                    if (enableLogger)
                        Logger.info(TAG, "qCEnd->traceId:%s,qCApiEndTs:%s", requestTimeCostModel.traceId, requestTimeCostModel.qCApiEndTs);
                    // A quickCall id always finishes here; an httpCall id finishes here only after
                    // httpCallNoCallBack, otherwise httpCallEnd finishes it. Any other prefix only
                    // gets the end timestamp.
                    if (traceId.startsWith(PREFIX_FOR_QUICKCALL_TRACEID) || (traceId.startsWith(PREFIX_FOR_HTTPCALL_TRACEID) && requestTimeCostModel.httpCallnoCallBack)) {
                        requestTimeCostModel.requestDone = true;
                        requestTimeCostModel.endApiForeground = tempForeground;
                        requestTimeCostModel.endNetWorkType = bizFuncDeleagate.getNetworkType();
                        // Client time is end minus start from the qC timestamps; qCApiStartTs 1000
                        // and qCApiEndTs 1450 give 450 ms. If qCStart never ran for this traceId,
                        // the start is 0 and the value is the raw end time.
                        requestTimeCostModel.totalClientTime = requestTimeCostModel.qCApiEndTs - requestTimeCostModel.qCApiStartTs;
                        // Long-link requests are reported only when both long-link callbacks have
                        // arrived; otherwise requestDone is left set so the later long-link
                        // callback reports.
                        if ((requestTimeCostModel.onlyLongLink  || requestTimeCostModel.longLink2ShortLink) && requestTimeCostModel.hasCollectApiInfoFromLonglink && requestTimeCostModel.hasCollectTimeInfoFromLongLink) {
                            Logger.info(TAG, "qCEnd->traceId:%s,endApiForeground:%s,endNetWorkType:%d,totalClientTime:%d",
                                    requestTimeCostModel.traceId,
                                    requestTimeCostModel.endApiForeground,
                                    requestTimeCostModel.endNetWorkType,
                                    requestTimeCostModel.totalClientTime);
                            requestTimeCostModelHashMap.remove(traceId);
                            Logger.info(TAG, "qcEnd->traceId:%s,reportCMTV", requestTimeCostModel.traceId);
                            reportCMTV(requestTimeCostModel);
                        } else if (requestTimeCostModel.onlyShortLink) {
                            Logger.info(TAG, "qCEnd->traceId:%s,endApiForeground:%s,endNetWorkType:%d,totalClientTime:%d",
                                    requestTimeCostModel.traceId,
                                    requestTimeCostModel.endApiForeground,
                                    requestTimeCostModel.endNetWorkType,
                                    requestTimeCostModel.totalClientTime);
                            requestTimeCostModelHashMap.remove(traceId);
                            Logger.info(TAG, "qcEnd->traceId:%s,reportCMTV", requestTimeCostModel.traceId);
                            reportCMTV(requestTimeCostModel);
                        }
                    }
                }
            }
        });
    }

    /**
     * Both overloads check the master switch; this one passes no extra info.
     */
    public void httpCallEnd(final String traceId) {
        if (!enableMonitorApi) {
            return;
        }
        httpCallEnd(traceId, null);
    }

    /**
     * Finishes a request timed from httpCallStart: stores end time, end network type and
     * foreground, and marks it done. Extra entries are merged into the model and later added to
     * the report's custom data.
     */
    public void httpCallEnd(final String traceId, final Map<String, String> tempInfoMaps) {
        if (!enableMonitorApi) {
            return;
        }
        if (TextUtils.isEmpty(traceId)) {
            return;
        }
        // Captured before posting so queue delay on the work thread does not inflate the measured
        // client time.
        final long apiEndTime = System.currentTimeMillis();
        final boolean foreground = isForeground;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.get(traceId);
                if (requestTimeCostModel != null) {
                    requestTimeCostModel.apiEndTs = apiEndTime;
                    requestTimeCostModel.endNetWorkType = bizFuncDeleagate.getNetworkType();
                    requestTimeCostModel.endApiForeground = foreground;
                    requestTimeCostModel.requestDone = true;
                    // apiStartTs 2000 and apiEndTs 2600 give totalClientTime 600 ms; a model
                    // created only by qCStart has apiStartTs 0, so the value is the raw end time.
                    requestTimeCostModel.totalClientTime = requestTimeCostModel.apiEndTs - requestTimeCostModel.apiStartTs;
                    if (tempInfoMaps != null) {
                        requestTimeCostModel.extraInfos.putAll(tempInfoMaps);
                    }
                    // Same reporting choice as in qCEnd: long-link modes need both long-link
                    // callbacks, short link reports at once, and no mode set leaves the model
                    // until timeout.
                    if ((requestTimeCostModel.onlyLongLink || requestTimeCostModel.longLink2ShortLink) && requestTimeCostModel.hasCollectApiInfoFromLonglink && requestTimeCostModel.hasCollectTimeInfoFromLongLink) {
                        requestTimeCostModelHashMap.remove(traceId);
                        if (enableLogger) {
                            Logger.info(TAG, "httpCallEnd->traceId:%s,apiEndTs:%d,endNetWorkType:%d,endApiForground:%s,totalClientTime:%d",
                                    requestTimeCostModel.traceId,
                                    requestTimeCostModel.apiEndTs,
                                    requestTimeCostModel.endNetWorkType,
                                    requestTimeCostModel.endApiForeground,
                                    requestTimeCostModel.totalClientTime);
                            Logger.info(TAG, "httpCallEnd->traceId:%s,reportCMTV", requestTimeCostModel.traceId);
                        }
                        reportCMTV(requestTimeCostModel);
                    } else if (requestTimeCostModel.onlyShortLink) {
                        requestTimeCostModelHashMap.remove(traceId);
                        if (enableLogger) {
                            Logger.info(TAG, "httpCallEnd->traceId:%s,apiEndTs:%d,endNetWorkType:%d,endApiForground:%s,totalClientTime:%d",
                                    requestTimeCostModel.traceId,
                                    requestTimeCostModel.apiEndTs,
                                    requestTimeCostModel.endNetWorkType,
                                    requestTimeCostModel.endApiForeground,
                                    requestTimeCostModel.totalClientTime);
                            Logger.info(TAG, "httpCallEnd->traceId:%s,reportCMTV", requestTimeCostModel.traceId);
                        }
                        reportCMTV(requestTimeCostModel);
                    }
                } else {
                    // No model means the traceId was never started, was already reported or timed
                    // out, or monitoring was off at start.
                    Logger.debug(TAG, "mode is null!!! traceId:%s", traceId);
                }
            }
        });
    }

    /**
     * Schedules removal of the entry under traceId after MONITOR_TIMEOUT on the work thread.
     * Removal goes by key, so it drops whatever model holds that id at that moment, and a model
     * that was already reported is simply not found.
     */
    private void clearReqeustTimeOutModel(final String traceId) {
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(traceId)) {
                    RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.remove(traceId);
                    if (requestTimeCostModel != null && enableLogger) {
                        Logger.error(TAG, "clearReqeustTimeOutModel->traceId:%s", requestTimeCostModel.traceId);
                    }
                }
            }
        }, MONITOR_TIMEOUT);

    }

    /**
     * A null or empty path is never reported; otherwise the path must exactly match an entry from
     * the config list.
     */
    private boolean enableReport(String path) {
        if (!TextUtils.isEmpty(path)) {
            return enableMonitorApiSet.contains(path);
        }
        return false;
    }

    /**
     * Builds tags, string data and numeric metrics from a finished model and sends them when the
     * model's path is enabled. The model has already been removed from the map by the caller, so
     * it is reported at most once.
     */
    private void reportCMTV(final RequestTimeCostModel tempRequesTimeCostModel) {
        if (tempRequesTimeCostModel == null || !enableMonitorApi) {
            return;
        }

        // Only qCStart sets this flag, so a model never passed through qCStart is dropped here.
        if (!tempRequesTimeCostModel.enableReportThisApi) {
            if (enableLogger)
                Logger.info(TAG, "reportCMTV->traceId:%s,ignore this reportCMTV", tempRequesTimeCostModel.traceId);
            return;
        }

        Map<String, String> customeTags = new HashMap<>();
        Map<String, String> customDatas = new HashMap<>();
        Map<String, Long> customCountMetrics = new HashMap<>();
        // linkType 1 is short link only, 2 long link only, 3 long then short; 0 means no mode was
        // set.
        int apiLinkType = 0;
        if (tempRequesTimeCostModel.onlyShortLink) {
            apiLinkType = 1;
        } else if (tempRequesTimeCostModel.onlyLongLink) {
            apiLinkType = 2;
        } else if (tempRequesTimeCostModel.longLink2ShortLink) {
            apiLinkType = 3;
        }
        // Client cost excludes network time and network cost excludes server time: client 500,
        // network 320 and server 120 give clientTimeCost 180 and networkTimeCost 200.
        tempRequesTimeCostModel.clientTimeCost = tempRequesTimeCostModel.totalClientTime - tempRequesTimeCostModel.totalNetworkTime;
        tempRequesTimeCostModel.networkTimeCost = tempRequesTimeCostModel.totalNetworkTime - tempRequesTimeCostModel.totalServerTime;
        customeTags.put("host", tempRequesTimeCostModel.host);
        customeTags.put("scheme", tempRequesTimeCostModel.scheme);
        customeTags.put("linkType", String.valueOf(apiLinkType));
        customeTags.put("path", tempRequesTimeCostModel.path);
        customeTags.put("statusCode", String.valueOf(tempRequesTimeCostModel.statusCode));
        customeTags.put("startApiForeground", String.valueOf(tempRequesTimeCostModel.startApiForeground));
        customeTags.put("startNetworkType", String.valueOf(tempRequesTimeCostModel.startNetWorkType));
        customeTags.put("endApiForeground", String.valueOf(tempRequesTimeCostModel.endApiForeground));
        customeTags.put("endNetWorkType", String.valueOf(tempRequesTimeCostModel.endNetWorkType));

        customCountMetrics.put("hcParseJson", tempRequesTimeCostModel.hcParseJsonCost);
        customCountMetrics.put("qcParseJson", tempRequesTimeCostModel.qcParseJsonCost);
        customCountMetrics.put("clientTimeCost", tempRequesTimeCostModel.clientTimeCost);
        customCountMetrics.put("networkTimeCost", tempRequesTimeCostModel.networkTimeCost);
        customCountMetrics.put("serverTimeCost", tempRequesTimeCostModel.totalServerTime);
        customCountMetrics.put("totalClientTime", tempRequesTimeCostModel.totalClientTime);
        customCountMetrics.put("totalNetworkTime", tempRequesTimeCostModel.totalNetworkTime);
        customCountMetrics.put("sendWithTitan", tempRequesTimeCostModel.sendWithTitanCost);
        customCountMetrics.put("sendSize", tempRequesTimeCostModel.sendSize);
        customCountMetrics.put("longlinkSendSize", tempRequesTimeCostModel.longlink_sendsize);
        customCountMetrics.put("recvSize", tempRequesTimeCostModel.recvSize);
        customCountMetrics.put("longlinkRecvSize", tempRequesTimeCostModel.longlink_recvsize);
        customCountMetrics.put("longlinkTaskCost", tempRequesTimeCostModel.longlink_taskCost);
        customCountMetrics.put("longlink_networkCost", tempRequesTimeCostModel.longlink_networkCost);
        customCountMetrics.put("longlink_serverCost", tempRequesTimeCostModel.longlink_serverCost);
        // Measured at report time against the last recorded network change, not at request start.
        customCountMetrics.put("networkChangeDuration", System.currentTimeMillis() - lastTimeNetworkChange);
        customCountMetrics.put("processAliveTime", tempRequesTimeCostModel.processAliveTime);

        customDatas.put("traceId", tempRequesTimeCostModel.traceId);
        customDatas.put("errorCode", String.valueOf(tempRequesTimeCostModel.errorCode));
        customDatas.put("longLinkErrorCode", String.valueOf(tempRequesTimeCostModel.longlink_errorCode));
        customDatas.put("longlinkStatusCode", String.valueOf(tempRequesTimeCostModel.longlink_statusCode));
        customDatas.put("bizCode", String.valueOf(tempRequesTimeCostModel.bizCode));
        customDatas.put("longlinkBizCode", String.valueOf(tempRequesTimeCostModel.longlink_bizCode));
        // Extra info from httpCallEnd is added last, so a key such as traceId or bizCode in it
        // replaces the value set above.
        if (tempRequesTimeCostModel.extraInfos != null && tempRequesTimeCostModel.extraInfos.size() > 0) {
            customDatas.putAll(tempRequesTimeCostModel.extraInfos);
        }
        // The map size in the log counts requests still in flight after this one was removed.
        if (enableReport(tempRequesTimeCostModel.path)) {
            ReportManager.getInstance().report(GROUPID_FOR_RequestTimeCostMonitor, customeTags, customDatas, customCountMetrics);
            Logger.info(TAG, "reportCMTV->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", tempRequesTimeCostModel.traceId, requestTimeCostModelHashMap.size(), customeTags.toString(),
                    customDatas.toString(), customCountMetrics.toString());
        }
    }

    /**
     * Mutable per-request record filled step by step on the work thread; fields default to 0,
     * false or null until the matching call runs.
     */
    public static class RequestTimeCostModel {
        String traceId;
        long apiStartTs;
        String scheme;
        String host;
        String path;
        /**
         * Set by recordShortLinkApiInfo; once true, long-link callbacks no longer write the shared
         * URL, code and total fields.
         */
        boolean hasCollectshortLinkApiInfo;
        String query;
        int errorCode;
        long longlink_errorCode;
        /**
         * At most one of the three link-mode flags is true after onlyshortLink, onlyLongLink or an
         * effective longlink2shortLink; the end calls use them to choose when to report.
         */
        boolean longLink2ShortLink;
        boolean onlyShortLink;
        boolean onlyLongLink;
        /**
         * Set by httpCallNoCallBack so that qCEnd can finish an httpCall-prefixed request.
         */
        boolean httpCallnoCallBack = false;

        /**
         * Shared totals filled by the short link or, if the short link never reported, by the long
         * link.
         */
        long totalServerTime;
        long totalNetworkTime;
        long totalClientTime;
        /**
         * Derived only in reportCMTV from the three totals above.
         */
        long networkTimeCost;
        long clientTimeCost;
        long qcParseJsonCost;
        long hcParseJsonCost;

        /**
         * Long-link completion pair; both must be true, with requestDone, before a long-link mode
         * request is reported.
         */
        boolean hasCollectApiInfoFromLonglink;
        boolean hasCollectTimeInfoFromLongLink;

        //titan on send
        long sendWithTitanCost;


        long sendSize;
        long recvSize;

        //longlink props
        long longlink_statusCode;
        long longlink_bizCode;
        long longlink_sendsize;
        long longlink_recvsize;
        long longlink_taskCost;
        long longlink_serverCost;
        long longlink_networkCost;

        /**
         * Decided by qCStart; false means reportCMTV skips this request.
         */
        boolean enableReportThisApi = false;

        /**
         * Entries from httpCallEnd merged into the report's custom data.
         */
        Map<String, String> extraInfos = new HashMap<>();

        int bizCode;

        int statusCode;

        //record network situation on api start
        int startNetWorkType;
        //record network situation on api end
        int endNetWorkType;
        boolean startApiForeground;
        boolean endApiForeground;
        /**
         * Set by qCEnd or httpCallEnd; the long-link callbacks check it so that whichever event
         * arrives last triggers the report.
         */
        boolean requestDone;
        /**
         * Start and end timestamps from qCStart and qCEnd; used only for totalClientTime in qCEnd.
         */
        long qCApiStartTs;
        long qCApiEndTs;
        /**
         * Set by httpCallEnd; totalClientTime there is this minus apiStartTs.
         */
        long apiEndTs;

        //app alive time on api start
        long processAliveTime;

    }
}
