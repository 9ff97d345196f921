/*
 * Sends report payloads over HTTP and hands each outcome back through CmtReporter.cmtSendCallback.
 * report picks a request type from the path, and sendRequest builds and enqueues the call. The
 * response or failure is posted to the BC shared handler, where the request is either closed out
 * or sent again by sendRequest after a delay. buildRequestUrl chooses between the origin host and
 * a backup host from the retry count, the last response code and a shared ban flag, which
 * countOriginHostDowngrade sets and recoverOriginHost clears. Limits, hosts and code lists come
 * from the pmm.request_config configuration, reparsed whenever it changes. reportBytes is a
 * separate path that holds raw uploads in a capped queue while the app is in the background.
 */
package com.valdanor.pinduoduo.pmm.request;

import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.commonutil.CommonUtil;
import com.valdanor.pinduoduo.filter.ReportUrlFilter;
import com.valdanor.pinduoduo.http.error.HttpErrorCodes;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.b.CmtReportManager;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ReportRequestManager {
    private static ReportRequestManager instance;

    /**
     * Returns the object made by SingletonHolder's class initialization, which the JVM runs once;
     * the instance field only caches that same object.
     */
    public static ReportRequestManager getInstance() {
        if (instance == null) {
            instance = SingletonHolder.INSTANCE;
        }
        return instance;
    }

    /**
     * Calls held back by enqueueIfBackground while in the background, guarded by the
     * ReportRequestManager class lock and capped at 50; being a HashSet, it keeps one entry per
     * QuickCall object.
     */
    private final Set<QuickCall> quickCalls = new HashSet<>();

    private static class SingletonHolder {

        static final ReportRequestManager INSTANCE = new ReportRequestManager();

    }

    /**
     * Parses the configuration before registering the listener, so config is set before the first
     * request; the listener reparses on each change to pmm.request_config.
     */
    private ReportRequestManager() {
        loadConfig();

        ConfigServiceProxy.getInstance().registerListener("pmm.request_config", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String preValue, String latestValue) {
                if (TextUtils.equals(key, "pmm.request_config")) {
                    loadConfig();
                }
            }
        });
    }


    /**
     * Early exits still notify result 0 with code 200, so a rejected requestId is closed out
     * without any network call.
     */
    public void report(long reqId, String path, Object data, String desc) {
        if (data == null) {
            Logger2.info(TAG, "data is null, return");
            notifySendResult(reqId, path, 0, 200L);
            return;
        }

        if (path == null) {
            // A null path is logged as error -1 and closed out with an empty path in the callback.
            reportNullUrl();
            notifySendResult(reqId, "", 0, 200L);
            return;
        }

        // Checks run in this order and the first match wins: a path accepted by both isPmmApi and
        // isCmtUrl becomes type 3, and a full URL containing cmt only reaches type 0 when neither
        // earlier check matched.
        int requestType;
        if (PMMReport.getInstance().isPmmApi(path)) {
            requestType = 3;
        } else if (ReportUrlFilter.getInstance().isCmtUrl(path)) {
            requestType = 1;
        } else if (path.startsWith("http") && path.contains("cmt")) {
            requestType = 0;
        } else if (ReportUrlFilter.getInstance().isAcUrl(path)) {
            requestType = 2;
        } else {
            // 未在上述规则中匹配的path一律不走上报链路
            reportInvalidUrl(path);
            notifySendResult(reqId, path, 0, 200L);
            return;
        }
        ReportRequest reportRequest = new ReportRequest(requestType, data, reqId, path, desc);
        sendRequest(reportRequest);
    }

    /**
     * retryRequest calls this again for each retry, so the background check, tag and headers are
     * rebuilt on every attempt, and a retry that fires after the app goes to the background ends
     * as finished.
     */
    public void sendRequest(ReportRequest request) {
        // 进入后台后，不在后台允许列表中的上报取消
        if (PMMReport.getInstance().isOnBackground() && !request.path.contains("background_allow")) {
            // Result 1 with code 0, and no network call is made.
            callbackFinished(request);
            Logger2.info(TAG, "sendRequestFailed when app onBackground, reportRequest:%s", request);
            return;
        }

        // The map is attached under the Map class key and stays empty unless the path is
        // background-allowed and dataDesc is non-null.
        Map<String, Object> tag = new HashMap<>();
        if (request.path.contains("background_allow") && request.dataDesc != null) {
            SafeCollections.put(tag, "netlog_businessinfo", (Object) request.dataDesc);
        }
        QuickCall.Builder builder = QuickCall.ofBusiness(buildRequestUrl(request))
                .needApiMonitor(false).tag(Map.class, tag)
                .addExtension("ignoreWrapRisk", "true");
        // Byte arrays are posted as octet-stream with a gzip Content-Encoding header, the bytes
        // sent as given; strings go through postJson, and any other data type leaves the builder
        // with no body.
        if (request.data instanceof byte[]) {
            builder.header("Content-Encoding", "gzip").post(RequestBody.create(MediaType.parse("application/octet-stream"), (byte[]) request.data));
        } else if (request.data instanceof String) {
            builder.postJson((String) request.data);
        }

        // Only type 3 carries x-pmm-info, for example app=A&pid=P&reqId=42&length=128.
        if (request.requestType == 3) {
            String pmmInfo = buildPmmInfo(request);
            builder.header("x-pmm-info", pmmInfo);
        }

        builder.autoAddCommonHeader(false);
        builder.callbackOnMain(false);
        builder.needAffiliatedMonitor(false);

        // Both callbacks post their work to the BC shared handler instead of running it on the
        // callback thread, so the handlers and the host-ban counters they update run from posted
        // tasks.
        builder.build().enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onResponse(final Response<String> response) {
                HandlerBuilder.shareHandler(ThreadBiz.BC).post("PMMReport#handleOnResponse", new NoLogRunnable() {
                    @Override
                    public void run() {
                        handleOnResponse(response, request);
                    }
                });
            }

            @Override
            public void onFailure(final IOException exception) {
                HandlerBuilder.shareHandler(ThreadBiz.BC).post("PMMReport#handleOnFailure", new NoLogRunnable() {
                    @Override
                    public void run() {
                        handleOnFailure(exception, request);
                    }
                });
            }
        });
    }

    /**
     * The code is stored first because retryRequest, isIgnoredCode and isOriginHostDowngrade all
     * read request.responseCode; a non-successful status both schedules a retry and may count a
     * strike against the origin host.
     */
    private void handleOnResponse(Response<String> response, final ReportRequest request) {
        request.responseCode = response.code();

        if (response.isSuccessful()) {
            Logger2.info(TAG, "PddReport onResponseSuccess, reportRequest:%s", request.toString());
            callbackSuccess(request);

            // A success from the origin host clears the strike count and lifts any ban early.
            if (SafeCollections.equal(getOriginHost(), (Object) request.host)) {
                recoverOriginHost("originHostSuccess");
            }
        } else {
            Logger2.info(TAG, "PddReport onResponseFail, reportRequest:%s", request.toString());
            retryRequest(request);
            countOriginHostDowngrade(request);
        }
    }

    private void handleOnFailure(IOException exception, final ReportRequest request) {
        // Failures are retried only while a network is connected; otherwise the result is 2 with
        // code 0 and no retry.
        if (NetworkUtils.isMobileNetwork(NewBaseApplication.getContext())) {
            // Mapping the exception to a code lets the ignore and downgrade lists match failures
            // as they match HTTP statuses.
            request.responseCode = HttpErrorCodes.getErrorCode(exception);

            Logger2.info(TAG, "PddReport onFailure, reportRequest:%s, exception:%s",
                    request.toString(), exception.getMessage());

            retryRequest(request);
            countOriginHostDowngrade(request);
        } else {
            // This branch leaves the downgrade counter untouched.
            Logger2.info(TAG, "isConnected is false, PddReport onFailure, reportRequest:%s, exception:%s",
                    request.toString(), exception.getMessage());
            notifySendResult(request.requestId, request.path, 2, 0L);
        }
    }

    /**
     * Records the chosen host on request.host for isOriginHostDowngrade. Types 0 and 2 ignore
     * retries and the ban; for other types a path without a leading slash gets only a scheme
     * prepended and request.host keeps its previous value.
     */
    private String buildRequestUrl(ReportRequest request) {
        int requestType = request.requestType;
        if (requestType == 2) {
            request.host = getAcHost();
            return "http://" + getAcHost() + request.path;
        } else if (requestType == 0) {
            return request.path;
        } else {
            if (!request.path.startsWith("/")) {
                return getReportScheme() + "://" + request.path;
            }

            String scheme = getReportScheme();
            String host = getOriginHost();
            // With the default limit 2, attempts with retryCount 0 and 1 use the origin host and
            // the configured scheme, and the attempt with retryCount 2 uses the backup host over
            // http; retryRequest stops after that. A downgrade code from the previous origin
            // attempt, a ban or the test environment switches hosts at any count.
            if (request.retryCount >= getRetryCountLimit() || isOriginHostDowngrade(request) || originHostBanned || isTestEnv()) {
                host = requestType == 3 ? getPmmBackupHost() : getCmtBackupHost();
                scheme = "http";
            }

            request.host = host;

            String path = request.path;
            //如果path包含"?"则取"?"前面部分作为url
            String appUrl = path.contains("?") ?
                    SafeIndexUtils.substring(path, 0, path.indexOf("?")) : path;
            return scheme + "://" + host + appUrl;
        }
    }

    /**
     * The limit check comes before the ignore check, so an ignored code on the last attempt still
     * ends the way exhausted retries do: result 1 when the CmtReportManager AB flag is on,
     * otherwise result 0 with 200.
     */
    private void retryRequest(final ReportRequest request) {
        int retryCount = request.retryCount;

        if (retryCount >= getRetryCountLimit()) {
            if (CmtReportManager.getInstance().abTestEnabled) {
                callbackFinished(request);
            } else {
                callbackSuccess(request);
            }
            Logger2.info(TAG, "retryCount >= retryCountLimit, sendRequestFinished, reportRequest:%s", request.toString());
            return;
        }

        if (isIgnoredCode(request.responseCode)) {
            callbackSuccess(request);
            Logger2.info(TAG, "ignoreRetry, reportRequest:%s", request.toString());
            return;
        }

        // Raised before the delayed send so buildRequestUrl sees the new count when choosing the
        // host.
        request.retryCount = retryCount + 1;

        ThreadPool.getInstance().delayTask(ThreadBiz.BC, "ReportRequestManager#retryReportRequest", new NoLogRunnable() {
            @Override
            public void run() {
                sendRequest(request);
            }
        }, getRetryInterval() * 1000);
    }

    /**
     * Downgrade-code responses from the origin host since the last recovery.
     */
    private int originHostDowngradeCount = 0;
    /**
     * While true, buildRequestUrl sends slash paths of types other than 0 and 2 to a backup host.
     */
    private boolean originHostBanned = false;

    /**
     * When the count reaches the threshold (default 5), the ban starts and one recovery task runs
     * after getHostRecoverInterval seconds (default 300, so 300000 ms); the !originHostBanned
     * check keeps later strikes from scheduling more tasks.
     */
    private void countOriginHostDowngrade(ReportRequest request) {
        if (isOriginHostDowngrade(request)) {
            originHostDowngradeCount++;
        }

        if (originHostDowngradeCount >= getHostBanThreshold() && !originHostBanned) {
            originHostBanned = true;

            Logger2.info(TAG, "originHost is banned, originHostDowngradeCount:" + originHostDowngradeCount);

            ThreadPool.getInstance().delayTask(ThreadBiz.BC, "ReportRequestManager#recoverOriginHostState", new Runnable() {
                @Override
                public void run() {
                    recoverOriginHost("delayTask");
                }
            }, getHostRecoverInterval() * 1000);
        }
    }

    /**
     * Also used for exhausted retries without the AB flag and for ignored codes, so result 0 does
     * not by itself mean the server accepted the data.
     */
    private void callbackSuccess(ReportRequest request) {
        notifySendResult(request.requestId, request.path, 0, 200L);
    }

    /**
     * Used when a request is dropped in the background, or when retries run out with the AB flag
     * on.
     */
    private void callbackFinished(ReportRequest request) {
        notifySendResult(request.requestId, request.path, 1, 0L);
    }

    /**
     * Result 0 is success with 200, 1 is finished with 0, 2 is failure with no connected network with 0.
     */
    private void notifySendResult(long requestId, String path, int result, long httpCode) {
        // Java throws UnsatisfiedLinkError when a native method has no linked implementation; the
        // call is tried once more, and a second failure is only logged, not rethrown.
        try {
            // 通知CMT上报结果
            CmtReporter.cmtSendCallback(requestId, path, result, httpCode);
        } catch (UnsatisfiedLinkError ue) {
            Logger2.error(TAG, "try once more, CmtReporterCmtSendCallback, url:%s, httpCode:%d, e:%s", path, Long.valueOf(httpCode), ue.toString());
            try {
                CmtReporter.cmtSendCallback(requestId, path, result, httpCode);
            } catch (UnsatisfiedLinkError ue2) {
                Logger2.error(TAG, "try once more end, CmtReporterCmtSendCallback, url:%s, httpCode:%d, e2:%s", path, Long.valueOf(httpCode), ue2.toString());
            }
        }
    }

    /**
     * Always clears the count but logs only when a ban was actually lifted; called after an
     * origin-host success and by the delayed recovery task.
     */
    private void recoverOriginHost(String from) {
        originHostDowngradeCount = 0;
        if (originHostBanned) {
            originHostBanned = false;

            Logger2.info(TAG, "recoverOriginHostState, opportunity:" + from);
        }
    }

    /**
     * Inside buildRequestUrl this sees the previous attempt's host and code, since request.host is
     * set after the check; on a first attempt host is null, so the result is false.
     */
    private boolean isOriginHostDowngrade(ReportRequest request) {
        ReportRequestConfig requestConfig = config;
        return requestConfig != null
                && requestConfig.downgradeCodeList != null
                && TextUtils.equals(request.host, getOriginHost())
                && requestConfig.downgradeCodeList.contains(request.responseCode);
    }

    /**
     * With no config or no ignore list, every failing code can be retried.
     */
    private boolean isIgnoredCode(int responseCode) {
        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && requestConfig.ignoreCodeList != null) {
            return requestConfig.ignoreCodeList.contains(responseCode);
        }
        return false;
    }

    /**
     * loadConfig swaps this whole reference; each getter copies it to a local so a reload cannot
     * change the object between the null check and the field read.
     */
    private ReportRequestConfig config;

    /**
     * If config ends up null, every getter falls back to its built-in default.
     */
    private void loadConfig() {
        String requestConfig = ConfigServiceProxy.getInstance().getConfiguration("pmm.request_config",
                DEFAULT_REQUEST_CONFIG);

        Logger2.info(TAG, "parseReportRequestConfig, requestConfigStr:" + requestConfig);

        config = JSONFormatUtils.fromJson(requestConfig, ReportRequestConfig.class);
    }

    /**
     * The test environment forces http; otherwise the configured scheme is used, or https when it
     * is empty.
     */
    private String getReportScheme() {
        if (isTestEnv()) {
            return "http";
        }

        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && !TextUtils.isEmpty(requestConfig.reportScheme)) {
            return requestConfig.reportScheme;
        }

        return "https";
    }

    private String getOriginHost() {
        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && !TextUtils.isEmpty(requestConfig.originHost)) {
            return requestConfig.originHost;
        }

        return ORIGIN_HOST;
    }

    /**
     * In the test environment this and getPmmBackupHost both return the same fallback host.
     */
    private String getCmtBackupHost() {
        if (isTestEnv()) {
            return getFallbackHost();
        }

        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && !TextUtils.isEmpty(requestConfig.cmtBackupHost)) {
            return requestConfig.cmtBackupHost;
        }

        return CMT_BACKUP_HOST;
    }

    private String getPmmBackupHost() {
        if (isTestEnv()) {
            return getFallbackHost();
        }

        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && !TextUtils.isEmpty(requestConfig.pmmBackupHost)) {
            return requestConfig.pmmBackupHost;
        }

        return PMM_BACKUP_HOST;
    }

    private String cachedHost;

    /**
     * Decoded once and cached; it is the backup host and the buildUrl host in the test
     * environment.
     */
    private String getFallbackHost() {
        if (cachedHost == null) {
            cachedHost = new String(CommonUtil.decode("YXBtLmh1dGFvamllLmNvbQ=="));
        }
        return cachedHost;
    }

    /**
     * Unlike getFallbackHost, this decodes its test-environment host again on every call.
     */
    private String getAcHost() {
        if (isTestEnv()) {
            return new String(CommonUtil.decode("dGsuaHV0YW9qaWUuY29t"));
        } else {
            return AC_HOST;
        }
    }

    private boolean isTestEnv() {
        return PMMReport.getInstance().isTestEnv();
    }

    /**
     * Zero or negative configured values fall back to 2; the numeric getters below do the same
     * with their own defaults.
     */
    private int getRetryCountLimit() {
        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && requestConfig.retryCount > 0) {
            return requestConfig.retryCount;
        }

        return 2;
    }

    private int getRetryInterval() {
        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && requestConfig.retryInterval > 0) {
            return requestConfig.retryInterval;
        }

        return 5;
    }

    /**
     * Strikes needed before the origin host is banned.
     */
    private int getHostBanThreshold() {
        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && requestConfig.hostBanThreshold > 0) {
            return requestConfig.hostBanThreshold;
        }

        return 5;
    }

    /**
     * Seconds the ban lasts before the delayed recovery.
     */
    private int getHostRecoverInterval() {
        ReportRequestConfig requestConfig = config;
        if (requestConfig != null && requestConfig.hostRecoverInterval > 0) {
            return requestConfig.hostRecoverInterval;
        }

        return 300;
    }

    // 是否是上报Host
    public boolean isReportHost(String url) {
        // Plain substring tests, so url must be non-null.
        return url.contains(getOriginHost()) ||
                url.contains(getPmmBackupHost()) ||
                url.contains(getCmtBackupHost());
    }

    // 构造上报url
    public String buildUrl(String path) {
        // Unlike buildRequestUrl, this never switches to a backup host and ignores retries and the
        // ban.
        String appUrl = path.contains("?")
                ? SafeIndexUtils.substring(path, 0, path.indexOf("?"))
                : path;
        if (isTestEnv()) {
            return "http://" + getFallbackHost() + appUrl;
        } else {
            return getReportScheme() + "://" + getOriginHost() + appUrl;
        }
    }

    // 构造pmm相关信息
    private String buildPmmInfo(ReportRequest request) {
        // The result is also saved on request.requestInfo so toString logs it; values are joined
        // without escaping, and length is 0 for data that is neither a byte array nor a string.
        String reqInfo = "";
        reqInfo = appendParam(reqInfo, "app", PMMReport.getInstance().getAppName());
        reqInfo = appendParam(reqInfo, "pid", PMMReport.getInstance().getPid());
        reqInfo = appendParam(reqInfo, "reqId", String.valueOf(request.requestId));
        long length = 0;
        if (request.data instanceof byte[]) {
            length = ((byte[]) request.data).length;
        } else  if (request.data instanceof String) {
            length = SafeCollections.length((String) request.data);
        }
        reqInfo = appendParam(reqInfo, "length", String.valueOf(length));
        request.requestInfo = reqInfo;
        return reqInfo;
    }

    /**
     * An empty or null params starts a new string, e.g. appendParam(app=a, pid, 7) returns
     * app=a&pid=7.
     */
    private String appendParam(String params, String key, String value) {
        if (TextUtils.isEmpty(params)) {
            params = key + "=" + value;
        } else {
            params += "&" + key + "=" + value;
        }
        return params;
    }

    /**
     * An upload with no CMT callback; null content sends nothing, and the callbacks only log with
     * cacheId.
     */
    public void reportBytes(String url, byte[] content, String cacheId) {
        if (content == null) {
            return;
        }

        QuickCall quickCall = QuickCall.ofBusiness(buildUrl(url))
                .needCmd(false)
                .addHeader("Content-Encoding", "gzip")
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), content))
                .build();

        // In the foreground this first flushes earlier queued calls, so they are enqueued ahead of
        // this one.
        if (enqueueIfBackground(quickCall)) {
            return;
        }

        quickCall.enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                Logger2.info(TAG, "onResponse, url:%s, id:%s, responseCode:%s",
                        url, cacheId, Integer.valueOf(response.code()));
            }

            @Override
            public void onFailure(IOException e) {
                Logger2.warn(TAG, "onFailure, url:%s, id:%s, e stack:%s",
                        url, cacheId, Log.getStackTraceString(e));
            }
        });
    }

    // 后台时暂存请求，不立即发送
    public boolean enqueueIfBackground(QuickCall quickCall) {
        // Returns true whenever the app is in the background, even when the queue is full and the
        // call is dropped; within this class the queue drains only on a later foreground call.
        if (PMMReport.getInstance().isOnBackground()) {
            synchronized (ReportRequestManager.class) {
                if (quickCalls.size() < 50) {
                    quickCalls.add(quickCall);
                } else {
                    Logger2.warn(TAG, "quickCalls.size() >= 50");
                }
            }
            return true;
        }
        flushQueuedCalls();
        return false;
    }

    /**
     * Snapshots and clears the queue under the lock, then enqueues outside it so no network call
     * starts while the lock is held.
     */
    private void flushQueuedCalls() {
        Set<QuickCall> pending;
        synchronized (ReportRequestManager.class) {
            if (quickCalls.isEmpty()) {
                return;
            }
            pending = new HashSet<>(quickCalls);
            quickCalls.clear();
        }
        for (QuickCall call : pending) {
            call.enqueue(new QuickCall.Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {
                    Logger2.info(TAG, "queued onResponse, responseCode:%s", Integer.valueOf(response.code()));
                }

                @Override
                public void onFailure(IOException e) {
                    Logger2.warn(TAG, "queued onFailure, e stack:%s", Log.getStackTraceString(e));
                }
            });
        }
    }

    /**
     * report calls this before closing the request as result 0.
     */
    public void reportNullUrl() {
        PMMReport.getInstance().reportError(-1, "url is null");
    }

    public void reportInvalidUrl(String url) {
        PMMReport.getInstance().reportError(-2, "url is " + url);
    }

    private static final String AC_HOST = "ac.report.example";

    private static final String ORIGIN_HOST = "apm-a.report.example";
    private static final String CMT_BACKUP_HOST = "apm.report.example";
    private static final String PMM_BACKUP_HOST = "apm.report.example";

    /**
     * Fallback JSON for pmm.request_config; its numbers match the getters' defaults, it lists 502,
     * 503 and 504 as downgrade codes, and it ignores no codes.
     */
    private static final String DEFAULT_REQUEST_CONFIG = "{\n" +
            "    \"origin_host\": \"apm-a.report.example\",\n" +
            "    \"report_scheme\": \"https\",\n" +
            "    \"pmm_backup_host\": \"apm.report.example\",\n" +
            "    \"cmt_backup_host\": \"apm.report.example\",\n" +
            "    \"retry_count\": 2,\n" +
            "    \"retry_interval\": 5,\n" +
            "    \"host_ban_threshold\": 5,\n" +
            "    \"host_recover_interval\": 300,\n" +
            "    \"downgrade_code_list\": [\n" +
            "        502,\n" +
            "        503,\n" +
            "        504\n" +
            "    ],\n" +
            "    \"ignore_code_list\": []\n" +
            "}";
    private static final String TAG = "PddReport.ReportRequestManager";
}
