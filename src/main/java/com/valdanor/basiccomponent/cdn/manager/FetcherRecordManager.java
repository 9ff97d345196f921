/*
 * Tracks per-domain CDN health in two static concurrent maps: a FetchStats record that turns a
 * domain off after repeated downgrade-class failures, and a RetryCounter that turns off
 * connectivity after repeated APN/WAP-class failures. Callers report results through onFetchFailed
 * and markDomainAvailable, and ask checkDomainEnabled or isConnectiveDomainAvailable before using
 * a domain. While a domain is off, checkDomainEnabled counts queries and, at the downgrade
 * threshold, probes the domain on the I/O pool; a passing probe calls markDomainAvailable, which
 * re-enables both records and zeroes their counts. Codes and thresholds come from StrategyManager.
 */
package com.valdanor.basiccomponent.cdn.manager;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.manager2.DetectorRegistry;
import com.valdanor.basiccomponent.cdn.manager2.DomainDetectImpl;
import com.valdanor.basiccomponent.cdn.counter.FetchStats;
import com.valdanor.basiccomponent.cdn.counter.RetryCounter;
import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.basiccomponent.cdn.model.CdnDetectUrl;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FetcherRecordManager {

    /**
     * Entries are created on demand by ensureDomainRecord and are never removed in this class.
     */
    private static final Map<String, FetchStats> domainStatusMap = new ConcurrentHashMap<>();

    /**
     * Only onFetchFailed creates entries here; a domain without one counts as connective in
     * isConnectiveDomainAvailable and is left alone by markDomainAvailable.
     */
    private static final Map<String, RetryCounter> connectiveDomainStatusMap = new ConcurrentHashMap<>();

    /**
     * Hands out the live map as a raw Map, so readers such as startAsyncDetect must cast values
     * back to FetchStats.
     */
    public static Map getDomainStatusMap() {
        return domainStatusMap;
    }

    /**
     * Hosts in the configured IP address list are ignored; otherwise both failure tallies restart
     * from zero and both records are enabled after any success.
     */
    public static void markDomainAvailable(String domain) {
        //如果是IP，那么就直接过滤掉吧
        if (StrategyManager.isInCdnDomainList(domain)) {
            return;
        }

        ensureDomainRecord(domain);

        FetchStats safeDomainState = SafeCollections.mapGet(domainStatusMap, domain);
        if (safeDomainState != null) {
            if (!safeDomainState.isEnabled()) {
                Logger2.info("Cdn.FetcherRecord", "domain:%s upgrading success, now can be use directly, needn't downgrading", domain);
            }
            safeDomainState.setEnabled(true);
            safeDomainState.setCount(0);
        }

        RetryCounter safeDomainConnectiveState = SafeCollections.mapGet(connectiveDomainStatusMap, domain);
        if (safeDomainConnectiveState != null) {
            if (!safeDomainConnectiveState.isEnabled()) {
                Logger2.info("Cdn.FetcherRecord", "domain:%s now can be support domain connective", domain);
            }
            safeDomainConnectiveState.setEnabled(true);
            safeDomainConnectiveState.setCount(0);
        }
    }

    public static void onFetchFailed(String domain, int errorCode, String failedMsg) {
        //如果是IP，那么就直接过滤掉吧
        if (StrategyManager.isInCdnDomainList(domain)) {
            return;
        }

        // The record is created before the code is classified, so a code in neither list still
        // leaves a FetchStats entry.
        ensureDomainRecord(domain);

        //域名降级
        if (StrategyManager.isDowngradeCode(errorCode)) {
            FetchStats domainStatus = SafeCollections.mapGet(domainStatusMap, domain);
            if (domainStatus == null) {
                Logger2.warn("Cdn.FetcherRecord", "onFetchFailed domainStatus null, domain:%s, errorCode:%d, failedMsg:%s", domain, errorCode, failedMsg);
                return;
            }
            // With no total strategy the threshold is 5, so the fifth downgrade-class failure
            // since the last reset disables the domain; later failures keep counting.
            domainStatus.increment();

            if (domainStatus.getCount() >= StrategyManager.getFailedCountThreshold()) {
                domainStatus.setEnabled(false);
                Logger2.info("Cdn.FetcherRecord", "domain:%s downgrading, errorCode:%d, failedCount:%d, failedMsg:%s", domain, errorCode,
                        domainStatus.getCount(), failedMsg);
            }

        } else if (StrategyManager.isApnWapCode(errorCode)) {
            //域名联通性

            RetryCounter empty = SafeCollections.mapGet(connectiveDomainStatusMap, domain);
            if (empty == null) {
                RetryCounter counter = new RetryCounter(domain);
                SafeCollections.mapPut(connectiveDomainStatusMap, domain, counter);
            }

            RetryCounter domainConnectiveStatus = SafeCollections.mapGet(connectiveDomainStatusMap, domain);
            if (domainConnectiveStatus == null) {
                Logger2.warn("Cdn.FetcherRecord", "onFetchFailed connectiveDomainStatus null, domain:%s, errorCode:%d, failedMsg:%s", domain, errorCode, failedMsg);
                return;
            }
            domainConnectiveStatus.increment();

            if (domainConnectiveStatus.getCount() >= StrategyManager.getApnWapFailedCountThreshold()) {
                domainConnectiveStatus.setEnabled(false);
                Logger2.info("Cdn.FetcherRecord", "domain:%s close domain connective, errorCode:%d, failedCount:%d, failedMsg:%s", domain, errorCode,
                        domainConnectiveStatus.getCount(), failedMsg);
            }

        }
    }


    /**
     * Returns the FetchStats enabled flag, true if no record was readable. Each call on a disabled
     * domain either bumps its error count or, once that count reaches getDowngradeCountThreshold
     * (50 by default), starts a probe and resets it to 0; from 0 with threshold 50, calls 1 to 50
     * raise it to 50 and call 51 probes. The probing call still returns false.
     */
    public static boolean checkDomainEnabled(String detectKey, String domain) {
        ensureDomainRecord(domain);
        boolean isEnabled = true;
        FetchStats safeDomainStatusMap = SafeCollections.mapGet(domainStatusMap, domain);
        if (safeDomainStatusMap != null) {
            isEnabled = safeDomainStatusMap.isEnabled();

            if (!isEnabled) {
                Logger2.info("Cdn.FetcherRecord", "domain:%s is disable", domain);

                //check error count
                int errorCount = safeDomainStatusMap.getErrorCount();
                // 禁用期间被查询的次数达到阈值后，发起升级探测
                if (errorCount >= StrategyManager.getDowngradeCountThreshold()) {
                    Logger2.info("Cdn.FetcherRecord", "domain:%s start upgrading detect", domain);
                    startAsyncDetect(detectKey, domain);

                    safeDomainStatusMap.setErrorCount(0);
                } else {
                    safeDomainStatusMap.incrementErrorCount();
                }
            }
        }

        return isEnabled;
    }


    /**
     * Read-only: unlike checkDomainEnabled it creates no record.
     */
    public static boolean isConnectiveDomainAvailable(String domain) {
        RetryCounter safeDomainConnectiveStatusMap = SafeCollections.mapGet(connectiveDomainStatusMap, domain);
        boolean isEnabled = true;
        if (safeDomainConnectiveStatusMap != null) {
            isEnabled = safeDomainConnectiveStatusMap.isEnabled();

            if (!isEnabled) {
                Logger2.info("Cdn.FetcherRecord", "domain:%s is close domain connective", domain);
            }
        }

        return isEnabled;
    }

    public static void preloadDomainRecord(String domain) {
        ensureDomainRecord(domain);
    }

    private static void ensureDomainRecord(String domain) {
        FetchStats domainFetchStats = SafeCollections.mapGet(domainStatusMap, domain);
        if (domainFetchStats == null) {
            FetchStats stats = new FetchStats(domain);
            SafeCollections.mapPut(domainStatusMap, domain, stats);
        }
    }


    private static String buildDetectUrl(String domain) {
        CdnDetectUrl detectUrlInfo = CdnConfigManager.getInstance().getCdnDetectUrl(domain);

        String scheme = "http://";
        String path = "/notdel.jpg";
        if (detectUrlInfo != null) {
            int detectScheme = detectUrlInfo.getDetectScheme();
            if (detectScheme == 1) {
                scheme = "https://";
            }

            if (!TextUtils.isEmpty(detectUrlInfo.getDetectPath())) {
                path = detectUrlInfo.getDetectPath();
            }
        }

        return scheme + domain + path;
    }


    /**
     * The URL is built on the caller's thread; the filter check runs on the I/O pool, so
     * checkDomainEnabled does not wait for the result.
     */
    private static void startAsyncDetect(final String detectKey, final String domain) {

        final String detectUrl = buildDetectUrl(domain);
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "FetcherRecordManager#asyncCdnDetect", new NoLogRunnable() {

            @Override
            public void run() {
                try {
                    // A filter registered under detectKey takes precedence; DomainDetectImpl is
                    // the fallback.
                    CdnUrlFilter filter = DetectorRegistry.getInstance().get(detectKey);
                    if (filter == null) {
                        filter = new DomainDetectImpl();
                    }
                    if (filter.accepts(detectUrl)) {
                        Logger2.info("Cdn.FetcherRecord", "detectUrl:%s has upgrading detect success", detectUrl);
                        markDomainAvailable(domain);
                    } else {
                        Logger2.info("Cdn.FetcherRecord", "detectUrl:%s has upgrading detect failed", detectUrl);
                        // A failed probe recreates the record if it went missing and forces it
                        // disabled, so the domain stays off until a later probe or a reported
                        // success.
                        preloadDomainRecord(domain);

                        FetchStats fetchStats = (FetchStats) SafeCollections.mapGet(getDomainStatusMap(), domain);
                        if (fetchStats != null) {
                            fetchStats.setEnabled(false);
                        }
                    }
                } catch (Exception e) {
                    // An exception is only logged; the record keeps whatever state it had when it
                    // was thrown.
                    Logger2.error("Cdn.FetcherRecord", "asyncDetect host has exception, url:%s, e:%s", detectUrl, e.toString());
                }

            }
        });
    }

}
