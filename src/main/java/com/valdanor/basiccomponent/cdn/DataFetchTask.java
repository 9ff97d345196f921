/*
 * Fetches one remote resource for a business type, first choosing a starting URL and then retrying
 * through alternative URLs when an attempt fails. The constructor runs resolveOptimalUrl, which
 * chains the client's primary, domain, IP and no-op strategies over a redirected address, and
 * stores the result in currentUrl. fetchResponse and fetchByteArray each call prepareFetchState
 * and hand the URL to the fetcher. On an error they classify it by its normalized status code,
 * change currentUrl and call themselves again, until a fetch succeeds, a rule ends the chain or
 * the attempt limit is reached. The attempt counter, one-time retry flag, tried hosts and
 * status-code history are fields, so they carry across both methods and every recursive call, and
 * each outcome is reported through the listener built from the client's metrics factory.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.manager.FetcherRecordManager;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.report.FetchFailListParams;
import com.valdanor.basiccomponent.cdn.report.FetchFailParams;
import com.valdanor.basiccomponent.cdn.report.LoadEventListener;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.http.error.HttpErrorCodes;
import com.valdanor.pinduoduo.http.error.HttpStatusException;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * 下载任务。
 */
public class DataFetchTask implements FetchTask {
    private final long createTime;
    private final CdnFetcher dataFetcher;
    private final String businessType;
    private final int maxRetry;
    private final LoadEventListener reporter;
    /**
     * Holds the host of every attempt, in order and with repeats, seeded with the avoid list; it
     * is passed to resolveCdnUrl so that it can steer away from hosts already used.
     */
    private final List<String> triedUrls;
    private final Context context;
    /**
     * Checked at the start of each attempt, so cancel2 stops any further retry; cancelTime is
     * copied into every reported event.
     */
    private boolean canceled = false;
    private long cancelTime = 0;
    private int attemptCount = 0;
    /**
     * Kept per task, not per call, so the just-retry rule fires at most once over the task's life.
     */
    private boolean oneTimeRetried = false;
    private CdnRequestOptions requestParams;
    private String currentUrl;
    /**
     * Created lazily on the first failure and appended to on each later one, so resolveCdnUrl sees
     * the full code history.
     */
    private List<Integer> statusCodes;
    /**
     * Both are set by resolveOptimalUrl: redirectedUrl is the target of the APN-WAP retry, and
     * hostName is sent as the Host header for hosts in the CDN domain list.
     */
    private String redirectedUrl;
    private String hostName;

    public DataFetchTask(CdnClient client, CdnFetcher client2, String originUrl, CdnRequestOptions requestParams) {
        this(client, client2, originUrl, requestParams, null);
    }

    /**
     * Returns -1 when there are no options and the options' loadId otherwise; the value is only
     * passed to createListener when the reporter is built.
     */
    private long getTimeout(CdnRequestOptions params) {
        if (params == null) {
            return -1;
        }

        return params.loadId;
    }

    /**
     * Reads currentUrl at entry, so whatever a failure branch writes into currentUrl before
     * recursing becomes the URL of the next attempt.
     */
    public Response fetchResponse() throws Exception {
        String originUrl = currentUrl;
        FetchState state = prepareFetchState(originUrl);
        Response response;

        try {
            response = dataFetcher.fetchResponse(originUrl, state.params);

            if (response != null) {
                int statusCode = response.code();
                // Any status of 400 or above is turned into an exception so that it goes through
                // the same classification as network errors.
                if (statusCode >= 400) {
                    throw new HttpStatusException(statusCode, response.message());
                }
            }
        } catch (Exception e) {
            state.exception = HttpErrorCodes.normalizeException(e);
            state.statusCode = HttpErrorCodes.getErrorCode(state.exception);
            // The normalized code is recorded before any branching, so even a final failure
            // appears in the history.
            if (statusCodes == null) {
                statusCodes = new ArrayList<>();
            }
            statusCodes.add(state.statusCode);

            // When NetworkUtils reports no mobile network, the error is wrapped in
            // CdnNetworkException and thrown at once, skipping the attempt limit and every retry
            // rule.
            if (!NetworkUtils.isMobileNetwork(context)) {
                state.exception = new CdnNetworkException(state.exception);
                reporter.onDisconnectedFailed(createFetchEvent("disconnected", originUrl, state));
                throw state.exception;
            } else if (state.attempt >= maxRetry) {
                reporter.onLimitFailed(createFetchEvent("limit_times", originUrl, state));
            } else if (StrategyManager.isIgnoreCode(state.statusCode)) {
                reporter.onIgnoredFailure(createFetchEvent("ignore", originUrl, state));
            } else {
                // The branches are tested in order, so a code that matches several categories
                // takes the first one: downgrade, then HTTP, just-retry, remove-query and APN-WAP.
                FetcherRecordManager.onFetchFailed(state.url, state.statusCode, state.exception.toString());
                if (StrategyManager.isDowngradeCode(state.statusCode)) {
                    // The fetcher is cleaned up before the host switch only for codes of 400 or
                    // above; lower normalized codes keep it as is.
                    if (state.statusCode >= 400) {
                        cleanup();
                    }

                    // resolveCdnUrl receives the failed host, all tried hosts and codes, and the
                    // redirected URL with its host, and picks the next CDN address from them.
                    currentUrl = StrategyManager.getInstance().resolveCdnUrl(businessType, originUrl,
                            state.url, triedUrls, statusCodes, redirectedUrl, hostName);
                    reporter.onDowngradeRetryFailed(createRedirectEvent("downgrade", originUrl, currentUrl, state));
                    return fetchResponse();
                } else if (isHttpFallbackEnabled() && StrategyManager.isUseHttpCode(state.statusCode)) {
                    currentUrl = UrlUtil.toHttp(originUrl);
                    reporter.onReplaceHttpRetryFailed(createRedirectEvent("switch_http", originUrl, currentUrl, state));
                    return fetchResponse();
                } else if (StrategyManager.isJustRetryCode(state.statusCode)) {
                    // The flag is set before recursing, so a second just-retry code in the same
                    // task reports one_time and falls through to the throw.
                    if (oneTimeRetried) {
                        reporter.onOneTimeFailed(createFetchEvent("one_time", originUrl, state));
                    } else {
                        oneTimeRetried = true;
                        // 重试一次
                        reporter.onOneTimeRetryFailed(createRedirectEvent("one_time", originUrl, currentUrl, state));
                        return fetchResponse();
                    }
                } else if (StrategyManager.isRemoveQueryCode(state.statusCode)) {
                    cleanup();

                    // 移除Query重试
                    currentUrl = UrlUtil.removeQuery(originUrl);
                    reporter.onRemoveQueryRetryFailed(createRedirectEvent("remove_query", originUrl, currentUrl, state));
                    return fetchResponse();
                } else if (StrategyManager.isApnWapCode(state.statusCode)) {
                    // Retries at the redirectedUrl computed in resolveOptimalUrl, whichever host
                    // the failed attempt used.
                    currentUrl = redirectedUrl;
                    reporter.onRedirectRetryFailed(createRedirectEvent("redirect_domain", originUrl, currentUrl, state));
                    return fetchResponse();
                } else {
                    reporter.onUnknownFailed(createFetchEvent("unknown", originUrl, state));
                }
            }

            // 抛出异常
            throw state.exception;
        }

        // A null response is returned as is, with no success report and no host marked available.
        if (response != null) {
            FetcherRecordManager.markDomainAvailable(state.url);
            state.exception = null;
            state.statusCode = 200;
            // The reported size is the body's Content-Length, which OkHttp gives as -1 when it is
            // unknown.
            reporter.onLoadSuccess(createFetchEvent("success", originUrl, state), response.body().contentLength());
        }
        return response;
    }

    @Override
    public byte[] fetchByteArray() throws Exception {
        String originUrl = currentUrl;
        FetchState state = prepareFetchState(originUrl);
        byte[] data;

        try {
            data = dataFetcher.fetchByteArrayData(originUrl, state.params);
        } catch (Exception e) {
            state.exception = HttpErrorCodes.normalizeException(e);
            state.statusCode = HttpErrorCodes.getErrorCode(state.exception);
            if (statusCodes == null) {
                statusCodes = new ArrayList<>();
            }
            statusCodes.add(state.statusCode);

            if (!NetworkUtils.isMobileNetwork(context)) {
                state.exception = new CdnNetworkException(state.exception);
                reporter.onDisconnectedFailed(createFetchEvent("disconnected", originUrl, state));
                throw state.exception;
            } else if (state.attempt >= maxRetry) {
                reporter.onLimitFailed(createFetchEvent("limit_times", originUrl, state));
            } else if (StrategyManager.isIgnoreCode(state.statusCode)) {
                reporter.onIgnoredFailure(createFetchEvent("ignore", originUrl, state));
            } else {
                FetcherRecordManager.onFetchFailed(state.url, state.statusCode, state.exception.toString());
                if (StrategyManager.isDowngradeCode(state.statusCode)) {
                    if (state.statusCode >= 400) {
                        cleanup();
                    }

                    currentUrl = StrategyManager.getInstance().resolveCdnUrl(businessType, originUrl,
                            state.url, triedUrls, statusCodes, redirectedUrl, hostName);
                    reporter.onDowngradeRetryFailed(createRedirectEvent("downgrade", originUrl, currentUrl, state));
                    return fetchByteArray();
                } else if (isHttpFallbackEnabled() && StrategyManager.isUseHttpCode(state.statusCode)) {
                    currentUrl = UrlUtil.toHttp(originUrl);
                    reporter.onReplaceHttpRetryFailed(createRedirectEvent("switch_http", originUrl, currentUrl, state));
                    return fetchByteArray();
                } else if (StrategyManager.isJustRetryCode(state.statusCode)) {
                    if (oneTimeRetried) {
                        reporter.onOneTimeFailed(createFetchEvent("one_time", originUrl, state));
                    } else {
                        oneTimeRetried = true;
                        // 重试一次
                        reporter.onOneTimeRetryFailed(createRedirectEvent("one_time", originUrl, currentUrl, state));
                        return fetchByteArray();
                    }
                } else if (StrategyManager.isRemoveQueryCode(state.statusCode)) {
                    cleanup();

                    // 移除Query重试
                    currentUrl = UrlUtil.removeQuery(originUrl);
                    reporter.onRemoveQueryRetryFailed(createRedirectEvent("remove_query", originUrl, currentUrl, state));
                    return fetchByteArray();
                } else if (StrategyManager.isApnWapCode(state.statusCode)) {
                    currentUrl = redirectedUrl;
                    reporter.onRedirectRetryFailed(createRedirectEvent("redirect_domain", originUrl, currentUrl, state));
                    return fetchByteArray();
                } else {
                    reporter.onUnknownFailed(createFetchEvent("unknown", originUrl, state));
                }
            }

            // 抛出异常
            throw state.exception;
        }

        if (data != null) {
            FetcherRecordManager.markDomainAvailable(state.url);
            state.exception = null;
            state.statusCode = 200;
            // Here the reported size is the actual array length rather than a header value.
            reporter.onLoadSuccess(createFetchEvent("success", originUrl, state), data.length);
        }
        return data;
    }

    @Override
    public void cleanup() {
        dataFetcher.cleanup();
    }

    @Override
    public void cancel2() {
        canceled = true;
        cancelTime = TimeUtil.now();
        dataFetcher.cancel();
    }

    @Override
    public CdnMonitorParams getMonitor() {
        return reporter.getMonitorRecord();
    }

    /**
     * A non-empty avoid list both seeds triedUrls and makes resolveOptimalUrl ask resolveCdnUrl
     * for an address instead of running the strategy chain.
     */
    public DataFetchTask(CdnClient client, CdnFetcher client2, String originUrl, CdnRequestOptions requestParams, List<String> avoidList) {
        if (client2 == null) {
            throw new IllegalArgumentException("dataFetcher must not be null!");
        }

        if (originUrl == null) {
            throw new IllegalArgumentException("Remote resource originUrl must not be null!");
        }

        // 任务创建时间戳
        this.createTime = TimeUtil.now();
        String host = UrlUtil.getHost(originUrl);
        this.dataFetcher = client2;
        this.context = client.getContext();
        this.businessType = client.getBusinessType();
        this.requestParams = requestParams;
        // The reporter and businessType must be set before resolveOptimalUrl runs, because it uses
        // both.
        this.reporter = client.getMetricsReporter().createListener(getTimeout(requestParams));
        this.currentUrl = resolveOptimalUrl(client, originUrl, avoidList);
        // The retry limit is looked up by the host of the original URL, not by the host of the
        // chosen CDN URL.
        this.maxRetry = resolveMaxRetry(requestParams, host);
        this.triedUrls = new ArrayList<>();
        if (!EmptyCheck.isEmpty(avoidList)) {
            this.triedUrls.addAll(avoidList);
        }

        if (requestParams != null) {
            reporter.setMonitorFlags(requestParams.verbose, false);
        }
    }

    /**
     * A positive retryCount wins; zero, a negative value or absent options fall back to
     * StrategyManager's threshold for the host.
     */
    private int resolveMaxRetry(CdnRequestOptions params, String host) {
        if (params != null && params.retryCount > 0) {
            return params.retryCount;
        }

        return StrategyManager.getRetryThreshold(host);
    }

    /**
     * Builds a text log of each step in cdnBuilder and always reports it with the two flags, even
     * after an exception.
     */
    private String resolveOptimalUrl(CdnClient cdnClient, String originUrl, List<String> domainBlackList) {
        final StringBuilder cdnBuilder = new StringBuilder();
        long lastTime = TimeUtil.now();
        String interceptedUrl = originUrl;
        cdnBuilder.append("originUrl:").append(originUrl).append("\n");
        boolean foundOptimalFetcher = false;
        boolean isOptimalFetcherUrlClosePreheat = false;
        try {
            redirectedUrl = cdnClient.getFallbackStrategy().redirect(originUrl);
            hostName = UrlUtil.getHost(redirectedUrl);
            if (hostName.contains("-")) {
                // 主机名含 "-" 时改写重定向地址
                redirectedUrl = StrategyManager.replaceWithCachedDomain(hostName, redirectedUrl);
                hostName = UrlUtil.getHost(redirectedUrl);
            }
            cdnBuilder.append("redirectUrl:").append(redirectedUrl).append("\n");

            // With an avoid list the strategy chain is skipped, foundOptimalFetcher stays false
            // and the address comes from resolveCdnUrl.
            if (!EmptyCheck.isEmpty(domainBlackList)) {
                foundOptimalFetcher = false;
                interceptedUrl = StrategyManager.getInstance().resolveCdnUrl(businessType,
                        originUrl, UrlUtil.getHost(originUrl), domainBlackList, null, redirectedUrl, hostName);
                cdnBuilder.append("domainBlackList:").append(domainBlackList).append("\n");
                cdnBuilder.append("interceptedUrl:").append(interceptedUrl).append("\n");
            } else {
                // A primary success sets foundOptimalFetcher; otherwise the domain strategy's URL
                // is taken even when that strategy fails, and its failure marks preheat as closed.
                Pair<Boolean, String> result = cdnClient.getPrimaryStrategy().resolve(businessType, redirectedUrl, hostName);
                if (result.first) {
                    interceptedUrl = result.second;
                    foundOptimalFetcher = true;
                } else {
                    result = cdnClient.getDomainStrategy().resolve(businessType, redirectedUrl, hostName);
                    if (!result.first) {
                        isOptimalFetcherUrlClosePreheat = true;
                        cdnBuilder.append("close preheat, ");
                    }

                    interceptedUrl = result.second;
                    foundOptimalFetcher = false;
                    cdnBuilder.append("cdnFirmUrl:").append(interceptedUrl).append("\n");
                }

                // The IP strategy runs only on a successful result and replaces both the URL and
                // the result; for example, if primary succeeds but IP fails, the no-op strategy
                // gets the IP URL.
                if (result.first) {
                    result = cdnClient.getIpStrategy().resolve(businessType, interceptedUrl, hostName);
                    interceptedUrl = result.second;
                    cdnBuilder.append("backupUrl:").append(interceptedUrl).append("\n");
                }

                // Example: if primary and domain both fail, preheat is closed, the IP step is
                // skipped and this branch falls back to redirectedUrl; without closed preheat, the
                // no-op strategy gets one more chance before that fallback.
                if (!result.first) {
                    if (isOptimalFetcherUrlClosePreheat) {
                        interceptedUrl = redirectedUrl;
                    } else {
                        Pair<Boolean, String> noopResult = cdnClient.getNoopStrategy().resolve(businessType, interceptedUrl, hostName);
                        if (noopResult.first) {
                            interceptedUrl = noopResult.second;
                        } else {
                            interceptedUrl = redirectedUrl;
                        }
                    }
                    cdnBuilder.append("downgradeIpUrl:").append(interceptedUrl).append("\n");
                }
            }

        } catch (Exception exception) {
            // On any exception the task keeps the last interceptedUrl, which starts as the
            // original URL; if no redirect was computed, it uses the original URL and host so that
            // later retries have a target.
            if (redirectedUrl == null) {
                redirectedUrl = originUrl;
                hostName = UrlUtil.getHost(originUrl);
            }

            Logger2.e("Cdn.DataFetchTask", "getOptimalFetcherUrl originUrl:%s, occur e:%s", originUrl, Log.getStackTraceString(exception));
        }
        reporter.onOptimalFetcherSelected(isOptimalFetcherUrlClosePreheat, foundOptimalFetcher, lastTime, originUrl, cdnBuilder.toString(), hostName);
        return interceptedUrl;
    }

    /**
     * Null options count as enabled; prepareFetchState may create options, and after that
     * cacheEnabled on the new object decides.
     */
    private boolean isHttpFallbackEnabled() {
        CdnRequestOptions options = requestParams;
        return options == null || options.cacheEnabled;
    }

    // ---------------------------------- 获取远端文件 -----------------------------------
    private FetchState prepareFetchState(String currentUrl) throws Exception {
        // Thrown before the try block, so a cancelled task fails immediately without its error
        // being classified, counted or reported.
        if (canceled) {
            throw new IOException("cdn Canceled");
        }

        FetchState state = new FetchState();
        state.startTime = TimeUtil.now();
        // Attempt numbers start at 1 and increase across every call on this task.
        state.attempt = ++attemptCount;

        // state.url holds only the host, and that host is what triedUrls, FetcherRecordManager and
        // the events receive.
        state.url = UrlUtil.getHost(currentUrl);
        triedUrls.add(state.url);
        boolean inCdnDomainList = StrategyManager.isInCdnDomainList(state.url);

        // For hosts in the CDN domain list the Host header is set to hostName; because
        // requestParams is a field, the header and any options created here stay for later
        // attempts.
        if (inCdnDomainList) {
            if (requestParams == null) {
                requestParams = new CdnRequestOptions();
            }
            requestParams.putCommonHeader("Host", hostName);
        }
        state.params = requestParams;

        reporter.onLoadStart("sync", state.attempt, currentUrl, state.url, inCdnDomainList);
        return state;
    }

    /**
     * Terminal events carry the tried hosts and the options' monitors list; redirect events below
     * carry the next URL and a single monitor instead.
     */
    private FetchFailListParams createFetchEvent(String type, String originUrl, FetchState state) {
        return new FetchFailListParams(state.startTime, createTime, type, "sync", canceled, cancelTime, state.attempt,
                originUrl, state.url, state.statusCode, state.exception, requestParams != null ? requestParams.getMonitors() : null, triedUrls, hostName);
    }

    private FetchFailParams createRedirectEvent(String type, String originUrl, String cdnUrl, FetchState state) {
        return new FetchFailParams(state.startTime, createTime, type, "sync", canceled, cancelTime, state.attempt,
                originUrl, cdnUrl, state.statusCode, state.exception, requestParams != null ? requestParams.getMonitor() : null, hostName);
    }
}
