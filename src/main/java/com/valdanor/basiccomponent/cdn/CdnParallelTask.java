/*
 * Loads one remote resource into a byte array by racing a blocking fetch chain on the calling
 * thread against timer-launched background fetches, and returns the first success or the first
 * recorded failure. The constructor picks a starting URL through the client's strategy chain;
 * fetchByteArray arms a timer, runs fetchSyncParallel on the caller and waits on a one-count
 * latch. Each time a timer fires with no result, no final error and attempts left,
 * fetchAsyncParallel starts a pooled fetch that arms its own timer, so background fetches can
 * chain. Both paths share single-slot result and exception arrays guarded by synchronized(this),
 * one attempt counter, and the used-host and error-code lists that StrategyManager reads when
 * choosing the next URL. cancel2 and cleanup walk the per-attempt fetcher map from the highest
 * attempt number down to 1.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valdanor.basiccomponent.connectivity.network.NetworkUtils;
import com.valdanor.basiccomponent.cdn.report.FetchFailListParams;
import com.valdanor.basiccomponent.cdn.report.FetchFailParams;
import com.valdanor.basiccomponent.cdn.report.LoadEventListener;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcherFactory;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.util.CdnErrorConstants;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.basiccomponent.cdn.manager.FetcherRecordManager;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.http.error.HttpErrorCodes;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CdnParallelTask implements FetchTask {

    /**
     * Numbers every attempt from both paths, starting at 1; createFetchInfo bumps it, and it is
     * checked against maxParallelCount.
     */
    private final AtomicInteger requestCounter;
    /**
     * Counts timer-launched background fetches; only the background timer compares it with
     * maxRetryCount, so the first timer in fetchByteArray bumps it but never checks it.
     */
    private final AtomicInteger parallelCounter;

    /**
     * Status codes of every failed attempt, appended under the object lock and handed to
     * StrategyManager.resolveCdnUrl to steer the next URL choice.
     */
    private final List<Integer> errorCodes;

    /**
     * Not final because createFetchInfo creates it when null; one instance is shared by every
     * attempt, so a header put on it stays for all later attempts.
     */
    private CdnRequestOptions fetchParams;

    /**
     * Holds hosts, not full URLs, since it is filled from FetchState.url; a Vector because pool
     * threads and the caller add to it at once.
     */
    private final List<String> usedUrls;

    /**
     * Fetcher used only by the blocking path; background attempts each build their own and keep it
     * in fetcherMap.
     */
    private final CdnFetcher fetcher;

    private final CdnFetcherFactory fetcherBuilder;

    private final Context context;

    private final String bizName;

    /**
     * Start URL for both paths, chosen once in the constructor by getOptimalFetcherUrl.
     */
    private final String optimalUrl;

    /**
     * Result of the fallback redirect; it is the retry target for the APN/WAP error class and the
     * source of redirectHost.
     */
    private String redirectUrl;

    /**
     * Sent as the Host header for hosts in the CDN domain list and included in every failure
     * report.
     */
    private String redirectHost;

    /**
     * Host of the latest blocking attempt, reported as timed out when the first timer fires.
     */
    private String lastFetchUrl;

    /**
     * Host of the latest background attempt, reported as timed out when a background timer fires
     * and chains another fetch.
     */
    private String asyncUrl;

    private final LoadEventListener monitor;

    /**
     * Attempt number whose data filled the result, or 0 while none has; cleanup uses it to spare
     * the winning background fetcher from cancel.
     */
    private final AtomicInteger successAttempt;

    private final long createTime;
    /**
     * CDN加载超时-秒
     */
    private final int timeoutSeconds;
    /**
     * 异步并行加载次数上限
     */
    private final int maxRetryCount;
    /**
     * 最大加载次数，兜底
     */
    private final int maxParallelCount;

    /**
     * Volatile because cancel2 may set it on another thread while timers and pool tasks read it
     * between steps.
     */
    private volatile boolean canceled = false;

    /**
     * Stays 0 until cancel2 runs; copied into every report built afterwards.
     */
    private long cancelTime = 0;
    /**
     * Background fetchers keyed by attempt number; blocking attempts never appear here, so lookups
     * for their numbers return null.
     */
    private final Map<Integer, CdnFetcher> fetcherMap;

    private final long loadId;

    /**
     * Allows one plain retry per task, shared by both paths: whichever path meets a just-retry
     * code first uses it up.
     */
    private final AtomicBoolean oneTimeUsed = new AtomicBoolean(false);

    /**
     * Order matters here: monitor and bizName must be set before getOptimalFetcherUrl, which
     * reports through monitor and passes bizName to every strategy. With null options the defaults
     * are a 3 second timeout and 3 background fetches, and the cap comes from StrategyManager.
     */
    public CdnParallelTask(CdnClient cdnClient, CdnFetcherFactory fetcherBuilder, String originUrl, CdnRequestOptions optionMap) {
        this.successAttempt = new AtomicInteger(0);
        this.redirectUrl = "";
        this.requestCounter = new AtomicInteger(0);
        this.parallelCounter = new AtomicInteger(0);
        this.errorCodes = new ArrayList<>();
        // Checked after the counters are built but before the URL is parsed or any fetcher is
        // built.
        if (originUrl == null) {
            throw new IllegalArgumentException("Remote resource originUrl must not be null!");
        }
        this.createTime = TimeUtil.now();
        String originHost = UrlUtil.getHost(originUrl);

        this.fetcherBuilder = fetcherBuilder;
        this.fetcher = fetcherBuilder.build();
        this.context = cdnClient.getContext();
        this.bizName = cdnClient.getBusinessType();
        this.fetchParams = optionMap;
        this.loadId = getLoadId(optionMap);
        this.monitor = cdnClient.getMetricsReporter().createListener(this.loadId);
        this.optimalUrl = getOptimalFetcherUrl(cdnClient, originUrl);
        this.maxParallelCount = getMaxParallelCount(optionMap, originHost);
        this.timeoutSeconds = optionMap != null ? optionMap.asyncTimeout : 3;
        this.maxRetryCount = optionMap != null ? optionMap.parallelRequestCount : 3;
        this.usedUrls = new Vector<>();
        this.fetcherMap = new ConcurrentHashMap<>();
        if (optionMap != null) {
            monitor.setMonitorFlags(optionMap.verbose, true);
        }
    }

    /**
     * Without options, -1 serves as the load id for the monitor and all log lines.
     */
    private long getLoadId(CdnRequestOptions optionMap) {
        if (optionMap == null) {
            return -1;
        }
        return optionMap.loadId;
    }

    /**
     * Walks attempt numbers from requestCounter down to 1. The background fetcher whose attempt
     * won gets cleanup and sets the local flag; every other one is cancelled. The blocking fetcher
     * gets cleanup only when no background fetcher won. Example: counter 3, attempt 1 blocking, 2
     * background and won, 3 background pending: 3 is cancelled, 2 cleaned up, 1 has no map entry,
     * and the blocking fetcher is left alone.
     */
    @Override
    public void cleanup() {
        boolean cancelled = false;
        if (SafeCollections.size(this.fetcherMap) > 0) {
            int curCounter = requestCounter.get();
            do {
                CdnFetcher currentFetcher = SafeCollections.get(this.fetcherMap, curCounter);
                if (currentFetcher != null) {
                    if (successAttempt.get() == curCounter) {
                        cancelled = true;
                        currentFetcher.cleanup();
                    } else {
                        Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel in cleanUp", this.loadId, curCounter);
                        currentFetcher.cancel();
                    }
                }
                curCounter--;
            } while (curCounter >= 1);
        }
        if (!cancelled) {
            fetcher.cleanup();
        }
    }

    @Override
    public void cancel2() {
        // The flag is set before any fetcher is cancelled, so a path woken by a cancelled fetch
        // already sees canceled at its next check.
        this.canceled = true;
        this.cancelTime = TimeUtil.now();
        fetcher.cancel();
        // Same downward walk as cleanup, but every background fetcher is cancelled, winner or not.
        if (SafeCollections.size(this.fetcherMap) > 0) {
            int curCounter = requestCounter.get();
            do {
                CdnFetcher currentFetcher = SafeCollections.get(this.fetcherMap, curCounter);
                if (currentFetcher != null) {
                    currentFetcher.cancel();
                }
                curCounter--;
            } while (curCounter >= 1);
        }
    }

    @Override
    public CdnMonitorParams getMonitor() {
        return monitor.getMonitorRecord();
    }


    /**
     * A positive retryCount in the options wins; 0 or less, or no options, falls back to the
     * host's threshold, e.g. retryCount 0 asks StrategyManager for originHost.
     */
    private int getMaxParallelCount(CdnRequestOptions optionMap, String originHost) {
        if (optionMap != null && optionMap.retryCount > 0) {
            return optionMap.retryCount;
        }
        return StrategyManager.getRetryThreshold(originHost);
    }

    @Override
    public byte[] fetchByteArray() throws Exception {
        byte[][] result = new byte[1][];
        Exception[] exceptions = new Exception[1];
        CountDownLatch latch = new CountDownLatch(1);
        CdnTimer.Task timer = new CdnTimer.Task() {
            @Override
            public void onTimeout() {
                // On cancel, store the cancel error unless a failure is already recorded, then
                // release the caller.
                if (canceled) {
                    synchronized (CdnParallelTask.this) {
                        if (exceptions[0] == null) {
                            exceptions[0] = new IOException("cdn Canceled");
                        }
                    }
                    latch.countDown();
                    Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel, in fetchByteArrayData timedOut",
                            loadId,
                            requestCounter.get()
                    );
                } // 3.并发请求上限检查
                else if (result[0] != null || !(exceptions[0] == null && requestCounter.get() < maxParallelCount)) { // data == null,  endException == null, counter < ret_thr
                    Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch no need, in fetchByteArrayData timedOut, data[0] != null:%b, endExceptions[0] != null:%b",
                            loadId,
                            requestCounter.get(),
                            result[0] != null,
                            exceptions[0] != null
                    );
                } // 4. 异步并行加载
                else {
                    // The blocking attempt is still running past the timeout, so its host is
                    // recorded as failed with a timeout before a background fetch starts.
                    if (lastFetchUrl != null) {
                        FetcherRecordManager.onFetchFailed(lastFetchUrl, HttpErrorCodes.getErrorCode(CdnErrorConstants.ERROR_TIMED_OUT_EXCEPTION), CdnErrorConstants.ERROR_TIMED_OUT_EXCEPTION.toString());
                    }
                    Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d start asyncParallelFetchData in fetchByteArrayData timedOut",
                            loadId,
                            parallelCounter.incrementAndGet());

                    // fromAsyncParallelFetchData is false, so a skipped or cancelled start is
                    // reported as a switch to async mode.
                    fetchAsyncParallel(optimalUrl, result, exceptions, latch, false);
                }

            }
        };
        // Armed before the blocking fetch starts, so the timeout counts from the first attempt.
        timer.setTimeout(this.timeoutSeconds, TimeUnit.SECONDS);
        timer.start();
        // 1.并发入口:同步并行加载入口
        fetchSyncParallel(optimalUrl, result, exceptions, latch);

        try {
            // 阻塞获取异步任务执行结束：成功or失败
            latch.await();
        } catch (InterruptedException e) {
            // 被中断时，如果已有失败结果，则抛出该异常
            if (result[0] == null && exceptions[0] != null) {
                // On interrupt, a recorded failure is thrown in place of the InterruptedException
                // unless a result already arrived.
                throw exceptions[0];
            }
            throw e;
        } finally {
            // Stops this timer whatever the outcome, so no background fetch starts after the
            // caller returns.
            timer.stop();// 终止定时器
        }
        // A result beats an error: when one path fails after another succeeded, the data is still
        // returned.
        if (result[0] == null && exceptions[0] != null) {
            throw exceptions[0];
        }
        return result[0];
    }

    /**
     * Resolves the start URL in order: fallback redirect, cached-domain swap for hosts containing
     * '-', primary strategy, then domain strategy. When a resolve succeeds, the IP strategy is
     * applied on top. When the last pair failed, the result is redirectUrl if preheat was closed,
     * otherwise the no-op strategy's URL or redirectUrl. Any exception keeps the URL reached so
     * far and makes sure redirectUrl and redirectHost are set.
     */
    private String getOptimalFetcherUrl(CdnClient cdnClient, String originUrl) {
        long selOptimalUrlFirstTime = TimeUtil.now();
        String debugInfo = "originUrl:" + originUrl + "\n";
        boolean closePreheat = false, isFreeFlow = false;
        String url = originUrl;
        try {
            redirectUrl = cdnClient.getFallbackStrategy().redirect(originUrl);
            redirectHost = UrlUtil.getHost(redirectUrl);
            // The host is read again after the swap, since the swap can change the host used for
            // the Host header and in reports.
            if (redirectHost.contains("-")) {
                // 替换域名后，重新获取redirectHost
                redirectUrl = StrategyManager.replaceWithCachedDomain(redirectHost, redirectUrl);
                redirectHost = UrlUtil.getHost(redirectUrl);
            }
            Pair<Boolean, String> urlPair;
            debugInfo = debugInfo + "redirectUrl:" + redirectUrl + "\n";
            // A successful primary resolve marks the load as free-flow; when it fails, the domain
            // strategy is tried next, and when that fails too, preheat is marked closed.
            if (!(urlPair = cdnClient.getPrimaryStrategy().resolve(bizName, redirectUrl, redirectHost)).first) {
                if (!(urlPair = cdnClient.getDomainStrategy().resolve(bizName, redirectUrl, redirectHost)).first) {
                    closePreheat = true;
                    debugInfo = debugInfo + "close preheat, ";
                }
                url = urlPair.second;
                debugInfo = debugInfo + "cdnFirmUrl:" + url + "\n";
            } else {
                isFreeFlow = true;
                url = urlPair.second;
                debugInfo = debugInfo + "freeFlowUrl:" + url + "\n";
            }

            // 降IP
            if (urlPair.first) {
                // The IP step overwrites url even when it fails, so a later no-op resolve starts
                // from the IP step's returned URL.
                urlPair = cdnClient.getIpStrategy().resolve(bizName, url, redirectHost);
                url = urlPair.second;
                debugInfo = debugInfo + "backupUrl:" + url + "\n";
            }

            // 缺省降IP
            if (!urlPair.first) {
                if (closePreheat) {
                    url = redirectUrl;
                } else {
                    urlPair = cdnClient.getNoopStrategy().resolve(bizName, url, redirectHost);
                    if (!urlPair.first) {
                        url = redirectUrl;
                    } else {
                        url = urlPair.second;
                    }
                }
                debugInfo = debugInfo + "downgradeIpUrl:" + url + "\n";
            }
        } catch (Exception e) {
            // redirectUrl starts as "" in the constructor, so this test also catches a failure
            // before redirect returned.
            if (TextUtils.isEmpty(redirectUrl)) {
                redirectUrl = originUrl;
                redirectHost = UrlUtil.getHost(originUrl);
            }
            Logger2.error("Cdn.ParallelTask", "getOptimalFetcherUrl originUrl:%s, occur e:%s", originUrl, Log.getStackTraceString(e));

        }
        // The selection is reported even after an exception, with whatever debug trail was built.
        monitor.onOptimalFetcherSelected(closePreheat, isFreeFlow, selOptimalUrlFirstTime, originUrl, debugInfo, redirectHost);
        return url;
    }

    /**
     * Each call arms its own timer before starting a pooled fetch. The timer chains another fetch
     * only while the cancel, result, error, attempt-cap and background-count checks all allow it.
     * The flag tells whether the call came from that timer chain, which only affects mode-change
     * reporting.
     */
    private void fetchAsyncParallel(final String url, final byte[][] result, final Exception[] exceptions, final CountDownLatch latch, final boolean fromAsyncParallelFetchData) {
        CdnTimer.Task timer = new CdnTimer.Task() {
            @Override
            public void onTimeout() {
                if (canceled) {
                    setEndException(exceptions, new IOException("cdn Canceled"), latch);
                    Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel, in asyncParallelFetchData timedOut", loadId, requestCounter.get());
                } else if (!(result[0] == null && exceptions[0] == null && requestCounter.get() < maxParallelCount
                        && parallelCounter.get() < maxRetryCount)) {
                    Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch no need, in asyncParallelFetchData timedOut, data[0] != null:%b, endExceptions[0] != null:%b, parallelRequestCounter:%d",
                            loadId,
                            requestCounter.get(),
                            result[0] != null,
                            exceptions[0] != null,
                            parallelCounter.get()
                    );
                } else {
                    // The previous background host is recorded as timed out before the next fetch
                    // is chained.
                    if (asyncUrl != null) {
                        FetcherRecordManager.onFetchFailed(asyncUrl, HttpErrorCodes.getErrorCode(CdnErrorConstants.ERROR_TIMED_OUT_EXCEPTION), CdnErrorConstants.ERROR_TIMED_OUT_EXCEPTION.toString());
                    }
                    Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d start asyncParallelFetchData from asyncParallelFetchData timedOut",
                            loadId,
                            parallelCounter.incrementAndGet());
                    fetchAsyncParallel(url, result, exceptions, latch, true);
                }
            }
        };
        timer.setTimeout(timeoutSeconds, TimeUnit.SECONDS);
        timer.start();
        // Checked before pooling; the timer is stopped so an aborted start cannot chain more
        // fetches.
        if (canceled) {
            reportAsyncCancel(fromAsyncParallelFetchData);
            timer.stop();
            setEndException(exceptions, new IOException("cdn Canceled"), latch);
            Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel, before thread pool", loadId, requestCounter.get());
            return;
        }
        // The "no need" path neither counts down nor stores an error, because a result or final
        // error already exists, or the attempt cap was reached while another attempt is still
        // running.
        if (result[0] != null || !(exceptions[0] == null && requestCounter.get() < maxParallelCount)) {
            reportAsyncCancel(fromAsyncParallelFetchData);
            timer.stop();
            Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch no need, before thread pool, data[0] != null:%b, endExceptions[0] != null:%b",
                    loadId,
                    requestCounter.get(),
                    result[0] != null,
                    exceptions[0] != null
            );
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "CdnReport#fetchFailedReport", new NoLogRunnable() {
            @Override
            public void run() {
                // Inside run, optimalUrl is this local URL picked from the used hosts and error
                // codes, not the field of the same name.
                String optimalUrl = StrategyManager.getInstance().resolveCdnUrl(bizName, url, UrlUtil.getHost(url), usedUrls, errorCodes, redirectUrl, redirectHost);
                CdnFetcher fetcher = fetcherBuilder.build();
                FetchState fetchInfo;

                // Numbering and the shared options change under the same lock the blocking path
                // uses, so two attempts never get the same number.
                synchronized (CdnParallelTask.this) {
                    fetchInfo = createFetchInfo("async", optimalUrl);
                    // The retry report below is sent before the fetch, so it carries these preset
                    // exception and status values until a real outcome replaces them.
                    fetchInfo.exception = CdnErrorConstants.ERROR_NO_USE_EXCEPTION;
                    fetchInfo.statusCode = -200000;
                }
                // Registered before the checks below so that cancel2 and cleanup can reach this
                // fetcher even if it stops early.
                SafeCollections.put(fetcherMap, fetchInfo.attempt, fetcher);

                try {
                    if (canceled) {
                        reportAsyncCancel(fromAsyncParallelFetchData);
                        setEndException(exceptions, new IOException("cdn Canceled"), latch);
                        Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch cancel, in thread pool after getFetchInfo",
                                loadId,
                                fetchInfo.attempt);
                        return;
                    }
                    // Re-checked after numbering, because the attempt number is taken even when
                    // refused. Example: cap 3, attempts 1 to 3 used, so this one gets 4 and stops.
                    if (result[0] != null || exceptions[0] != null || fetchInfo.attempt > maxParallelCount) {
                        reportAsyncCancel(fromAsyncParallelFetchData);
                        Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d async fetch no need, in thread pool after getFetchInfo, data[0] != null:%b, endExceptions[0] != null:%b",
                                loadId,
                                fetchInfo.attempt,
                                result[0] != null,
                                exceptions[0] != null
                        );
                        return;
                    }
                    monitor.onRetryReport(newFetchRequest("downgrade", "async", url, optimalUrl, fetchInfo));
                    asyncUrl = fetchInfo.url;
                    usedUrls.add(fetchInfo.url);

                    // Blocks this pool thread; the finally below stops this attempt's timer, so
                    // the timer can only chain a fetch while this call is still running.
                    byte[] data = fetcher.fetchByteArrayData(optimalUrl, fetchInfo.params);
                    synchronized (CdnParallelTask.this) {
                        // First writer wins under the lock; a later success from either path is
                        // only reported as belated.
                        if (result[0] == null) {
                            result[0] = data;
                            successAttempt.set(fetchInfo.attempt);
                            if (result[0] != null) {
                                FetcherRecordManager.markDomainAvailable(fetchInfo.url);
                                fetchInfo.exception = null;
                                fetchInfo.statusCode = 200;
                                monitor.onLoadSuccess(newRequest("success", "async", optimalUrl, fetchInfo), result[0].length);
                            }
                            // Stops the blocking fetch so the caller thread's chain ends soon
                            // after a background win.
                            CdnParallelTask.this.fetcher.cancel(); // 异步成功后取消同步请求
                            Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch cancel when async fetch success",
                                    loadId,
                                    fetchInfo.attempt);
                        } else {
                            monitor.onBelatedSuccess(newRequest("success", "async", optimalUrl, fetchInfo), data != null ? data.length : -1);
                        }
                    }
                    // Counted down even for a belated success; with count 1 an extra countDown has
                    // no effect.
                    latch.countDown();
                } catch (Exception e) {
                    // Failures are ranked in order: no network, attempt cap, ignorable code, then
                    // retry classes. The first three store a final error and release the caller;
                    // retries record the host failure first.
                    fetchInfo.exception = HttpErrorCodes.normalizeException(e);
                    fetchInfo.statusCode = HttpErrorCodes.getErrorCode(fetchInfo.exception);
                    synchronized (CdnParallelTask.this) {
                        errorCodes.add(fetchInfo.statusCode);
                    }

                    if (!NetworkUtils.isConnected(context)) { // 无网
                        fetchInfo.exception = new CdnNetworkException(fetchInfo.exception);
                        LoadEventListener iMonitor = monitor;
                        iMonitor.onDisconnectedFailed(newRequest("disconnected", "async", optimalUrl, fetchInfo));
                        setEndException(exceptions, fetchInfo.exception, latch);
                    } else if (fetchInfo.attempt >= maxParallelCount) { // 达最大限制
                        LoadEventListener iMonitor = monitor;
                        iMonitor.onLimitFailed(newRequest("limit_times", "async", optimalUrl, fetchInfo));
                        setEndException(exceptions, fetchInfo.exception, latch);
                    } else if (StrategyManager.isIgnoreCode(fetchInfo.statusCode)) { // 不重试
                        LoadEventListener iMonitor = monitor;
                        iMonitor.onIgnoredFailure(newRequest("ignore", "async", optimalUrl, fetchInfo));
                        setEndException(exceptions, fetchInfo.exception, latch);
                    } else {
                        FetcherRecordManager.onFetchFailed(fetchInfo.url, fetchInfo.statusCode, fetchInfo.exception.toString());
                        if (StrategyManager.isDowngradeCode(fetchInfo.statusCode)) {
                            // For status 400 and above, this fetcher is released and dropped from
                            // the map before the downgrade retry, so cleanup and cancel2 skip it.
                            if (fetchInfo.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                fetcher.cleanup();
                                fetcherMap.remove(fetchInfo.attempt);
                            }
                            String downgradeUrl = StrategyManager.getInstance().resolveCdnUrl(bizName, optimalUrl, fetchInfo.url, usedUrls, errorCodes, redirectUrl, redirectHost);
                            LoadEventListener iMonitor = monitor;
                            iMonitor.onDowngradeRetryFailed(newFetchRequest("downgrade", "async", optimalUrl, downgradeUrl, fetchInfo));
                            // Retries start with fromAsyncParallelFetchData false, each with a
                            // fresh timer, pool task, fetcher and attempt number.
                            fetchAsyncParallel(downgradeUrl, result, exceptions, latch, false);
                        } else if (StrategyManager.isUseHttpCode(fetchInfo.statusCode)) {
                            String httpUrl = UrlUtil.toHttp(optimalUrl);
                            LoadEventListener iMonitor = monitor;
                            iMonitor.onReplaceHttpRetryFailed(newFetchRequest("switch_http", "async", optimalUrl, httpUrl, fetchInfo));
                            fetchAsyncParallel(httpUrl, result, exceptions, latch, false);
                        } else if (StrategyManager.isJustRetryCode(fetchInfo.statusCode)) { // 直接重试
                            // Only one just-retry is allowed for the whole task; a second such
                            // error on either path is final.
                            if (oneTimeUsed.get()) {
                                LoadEventListener iMonitor = monitor;
                                iMonitor.onOneTimeFailed(newRequest("one_time", "async", optimalUrl, fetchInfo));
                                setEndException(exceptions, fetchInfo.exception, latch);
                            } else {
                                oneTimeUsed.set(true);
                                LoadEventListener iMonitor = monitor;
                                iMonitor.onOneTimeRetryFailed(newFetchRequest("one_time", "async", optimalUrl, optimalUrl, fetchInfo));
                                fetchAsyncParallel(optimalUrl, result, exceptions, latch, false);
                            }
                        } else if (StrategyManager.isRemoveQueryCode(fetchInfo.statusCode)) {
                            fetcher.cleanup();
                            fetcherMap.remove(fetchInfo.attempt);
                            String removeQueryUrl = UrlUtil.removeQuery(optimalUrl);
                            LoadEventListener iMonitor = monitor;
                            iMonitor.onRemoveQueryRetryFailed(newFetchRequest("remove_query", "async", optimalUrl, removeQueryUrl, fetchInfo));
                            fetchAsyncParallel(removeQueryUrl, result, exceptions, latch, false);
                        } else if (StrategyManager.isApnWapCode(fetchInfo.statusCode)) {
                            LoadEventListener iMonitor = monitor;
                            iMonitor.onRedirectRetryFailed(newFetchRequest("redirect_domain", "async", optimalUrl, redirectUrl, fetchInfo));
                            // Retries against the redirect URL, not the strategy-chosen one.
                            fetchAsyncParallel(redirectUrl, result, exceptions, latch, false);
                        } else { // 未知错误
                            LoadEventListener iMonitor = monitor;
                            iMonitor.onUnknownFailed(newRequest("unknown", "async", optimalUrl, fetchInfo));
                            setEndException(exceptions, fetchInfo.exception, latch);
                        }
                    }
                } finally {
                    timer.stop();
                }
            }
        });
    }


    /**
     * Keeps the first failure as the final one, so a later cancel or retry error cannot replace
     * it; still counts down so the caller wakes.
     */
    private void setEndException(Exception[] exceptions, Exception exception, CountDownLatch latch) {
        synchronized (CdnParallelTask.this) {
            if (exceptions[0] == null) { // 固定第一个出现的失败为最终结果
                exceptions[0] = exception;
            }
        }
        latch.countDown();
    }

    /**
     * Fetches started by the background timer chain do not report the mode change.
     */
    private void reportAsyncCancel(boolean fromAsyncParallelFetchData) {
        if (!fromAsyncParallelFetchData) {
            monitor.onLoadModeChanged("async");
        }
    }

    /**
     * Runs on the caller thread and retries by calling itself, so one blocking chain can take
     * several attempts. Depth is bounded because an attempt at or beyond maxParallelCount ends the
     * chain.
     */
    private void fetchSyncParallel(String url, byte[][] result, Exception[] exceptions, CountDownLatch latch) {
        if (canceled) {
            monitor.onLoadModeChanged("sync");
            setEndException(exceptions, new IOException("cdn Canceled"), latch);
            Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch cancel, before getFetchInfo", loadId, requestCounter.get());
            return;
        }
        // Returns without counting down when a result or error exists, or when the cap is reached
        // while background attempts may still be running.
        if (result[0] != null || !(exceptions[0] == null && requestCounter.get() < maxParallelCount)) {
            monitor.onLoadModeChanged("sync");
            Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch no need, before getFetchInfo, data[0] != null:%b, endExceptions[0] != null:%b",
                    loadId,
                    requestCounter.get(),
                    result[0] != null,
                    exceptions[0] != null
            );
            return;
        }
        FetchState fetchInfo;
        synchronized (CdnParallelTask.this) {
            fetchInfo = createFetchInfo("sync", url);
        }
        try {
            if (canceled) {
                monitor.onLoadModeChanged("sync");
                setEndException(exceptions, new IOException("cdn Canceled"), latch);
                Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch cancel, after getFetchInfo", loadId, fetchInfo.attempt);
                return;
            }
            // 超过最大重试次数，放弃
            if (result[0] != null || exceptions[0] != null || fetchInfo.attempt > maxParallelCount) {
                monitor.onLoadModeChanged("sync");
                Logger2.info("Cdn.ParallelTask", "loadId:%d, counter:%d sync fetch no need, after getFetchInfo, data[0] != null:%b, endExceptions[0] != null:%b",
                        loadId,
                        fetchInfo.attempt,
                        result[0] != null,
                        exceptions[0] != null
                );
                return;
            }

            // Set before the fetch so the first timer can report this host as timed out while the
            // fetch still blocks.
            lastFetchUrl = fetchInfo.url;
            usedUrls.add(fetchInfo.url);


            byte[] data = fetcher.fetchByteArrayData(url, fetchInfo.params);
            synchronized (CdnParallelTask.this) {
                // Same first-writer rule as the background path, but the blocking path cancels
                // nothing when it wins; cleanup later stops the others.
                if (result[0] == null) {
                    result[0] = data;
                    successAttempt.set(fetchInfo.attempt);
                    if (result[0] != null) {
                        FetcherRecordManager.markDomainAvailable(fetchInfo.url);
                        fetchInfo.exception = null;
                        fetchInfo.statusCode = 200;
                        monitor.onLoadSuccess(newRequest("success", "sync", url, fetchInfo), result[0].length);
                    }
                } else {
                    monitor.onBelatedSuccess(newRequest("success", "sync", url, fetchInfo), data != null ? data.length : -1);
                }
            }
            latch.countDown();
        } catch (Exception e) {
            fetchInfo.exception = HttpErrorCodes.normalizeException(e);
            fetchInfo.statusCode = HttpErrorCodes.getErrorCode(fetchInfo.exception);
            synchronized (CdnParallelTask.this) {
                errorCodes.add(fetchInfo.statusCode);
            }
            if (!NetworkUtils.isConnected(context)) { // 无网
                fetchInfo.exception = new CdnNetworkException(fetchInfo.exception);
                monitor.onDisconnectedFailed(newRequest("disconnected", "sync", url, fetchInfo));
                setEndException(exceptions, fetchInfo.exception, latch);
            } else if (fetchInfo.attempt >= maxParallelCount) { // 达最大限制
                monitor.onLimitFailed(newRequest("limit_times", "sync", url, fetchInfo));
                setEndException(exceptions, fetchInfo.exception, latch);
            } else if (StrategyManager.isIgnoreCode(fetchInfo.statusCode)) { // 不重试
                monitor.onIgnoredFailure(newRequest("ignore", "sync", url, fetchInfo));
                setEndException(exceptions, fetchInfo.exception, latch);
            } else {
                FetcherRecordManager.onFetchFailed(fetchInfo.url, fetchInfo.statusCode, fetchInfo.exception.toString());
                if (StrategyManager.isDowngradeCode(fetchInfo.statusCode)) {
                    // Unlike the background path, the same fetcher is kept and reused for the
                    // retry after cleanup.
                    if (fetchInfo.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        fetcher.cleanup();
                    }
                    String downgradeUrl = StrategyManager.getInstance().resolveCdnUrl(bizName, url, fetchInfo.url, usedUrls, errorCodes, redirectUrl, redirectHost);
                    monitor.onDowngradeRetryFailed(newFetchRequest("downgrade", "sync", url, downgradeUrl, fetchInfo));
                    // The retry uses the host-aware URL from StrategyManager, which skips hosts
                    // already in usedUrls.
                    fetchSyncParallel(downgradeUrl, result, exceptions, latch);
                } else if (StrategyManager.isUseHttpCode(fetchInfo.statusCode)) {
                    String httpUrl = UrlUtil.toHttp(url);
                    monitor.onReplaceHttpRetryFailed(newFetchRequest("switch_http", "sync", url, httpUrl, fetchInfo));
                    fetchSyncParallel(httpUrl, result, exceptions, latch);
                } else if (StrategyManager.isJustRetryCode(fetchInfo.statusCode)) { // 直接重试
                    if (oneTimeUsed.get()) {
                        monitor.onOneTimeFailed(newRequest("one_time", "sync", url, fetchInfo));
                        setEndException(exceptions, fetchInfo.exception, latch);
                    } else {
                        oneTimeUsed.set(true);
                        monitor.onOneTimeRetryFailed(newFetchRequest("one_time", "sync", url, url, fetchInfo));
                        fetchSyncParallel(url, result, exceptions, latch);
                    }
                } else if (StrategyManager.isRemoveQueryCode(fetchInfo.statusCode)) {
                    fetcher.cleanup();
                    String removeQueryUrl = UrlUtil.removeQuery(url);
                    monitor.onRemoveQueryRetryFailed(newFetchRequest("remove_query", "sync", url, removeQueryUrl, fetchInfo));
                    fetchSyncParallel(removeQueryUrl, result, exceptions, latch);
                } else if (StrategyManager.isApnWapCode(fetchInfo.statusCode)) {
                    monitor.onRedirectRetryFailed(newFetchRequest("redirect_domain", "sync", url, redirectUrl, fetchInfo));
                    fetchSyncParallel(redirectUrl, result, exceptions, latch);
                } else { // 未知错误
                    monitor.onUnknownFailed(newRequest("unknown", "sync", url, fetchInfo));
                    setEndException(exceptions, fetchInfo.exception, latch);
                }
            }
        }
    }

    /**
     * Must be called under the object lock: the counter is incremented and then read, and the lock
     * makes that read return this call's number. FetchState.url gets only the host, which is what
     * every report and usedUrls hold.
     */
    private FetchState createFetchInfo(String loadMode, String cdnUrl) {
        // 1. 创建请求信息
        FetchState fetchInfo = new FetchState();
        fetchInfo.startTime = TimeUtil.now();
        requestCounter.incrementAndGet();
        String host = UrlUtil.getHost(cdnUrl);
        fetchInfo.attempt = requestCounter.get();
        fetchInfo.url = host;
        boolean inCdnDomainList = StrategyManager.isInCdnDomainList(host);
        // cdn域名列表中的请求需要设置Host头
        if (inCdnDomainList) {
            if (fetchParams == null) {
                fetchParams = new CdnRequestOptions();
            }
            fetchParams.putCommonHeader("Host", redirectHost);
        }

        fetchInfo.params = fetchParams;
        // 2. 回调开始信息
        monitor.onLoadStart(loadMode, fetchInfo.attempt, cdnUrl, host, inCdnDomainList);
        return fetchInfo;
    }

    /**
     * Report without a retry target; it includes the used hosts and the options' monitor list,
     * captured at call time with the current cancel state.
     */
    private FetchFailListParams newRequest(String type, String loadMode, String optimalUrl, FetchState fetchInfo) {
        return new FetchFailListParams(fetchInfo.startTime,
                createTime,
                type,
                loadMode,
                canceled,
                cancelTime,
                fetchInfo.attempt,
                optimalUrl,
                fetchInfo.url,
                fetchInfo.statusCode,
                fetchInfo.exception,
                fetchParams != null ? fetchParams.getMonitors() : null,
                usedUrls,
                redirectHost);
    }

    /**
     * Report for a failure that leads to a retry; it carries the next URL and the options' single
     * monitor value.
     */
    private FetchFailParams newFetchRequest(String type, String loadMode, String optimalUrl, String downGradeUrl, FetchState fetchInfo) {
        return new FetchFailParams(fetchInfo.startTime,
                createTime,
                type,
                loadMode,
                canceled,
                cancelTime,
                fetchInfo.attempt,
                optimalUrl,
                downGradeUrl,
                fetchInfo.statusCode,
                fetchInfo.exception,
                fetchParams != null ? fetchParams.getMonitor() : null,
                redirectHost);
    }
}
