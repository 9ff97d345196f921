/*
 * Aggregates the outcome of one CDN fetch across its retries and domains for reporting. It holds
 * the final domain, URL, code, exception and CDN IP, the domains tried, each attempt's request
 * metrics, and free-form extras. Retry history comes from one of two sources, chosen by multiCdn:
 * FetchState entries keyed by attempt number, or RetryParams events pushed onto a primary and a
 * secondary stack and merged once by getEvents. getRetryTypeNames and getRetryCounts turn that
 * history into comma-separated text, and toString builds a log line from it. The stacks and merged
 * list are guarded by this object's monitor and retryTypes is a concurrent map; the other fields
 * are plain.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import com.valdanor.basiccomponent.cdn.FetchTask;
import com.valdanor.basiccomponent.cdn.report.RetryParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class CdnMonitorParams {
    //收尾事件
    private String finishedType;
    //收尾时的fetch事件
    private String finishedFetchType;
    //收尾时的异常
    public String finishedException;
    //是否出现重试
    private boolean retried = false;
    //是否复用链接
    private boolean connectionReused = false;
    //首个域名
    private String firstDomain;
    //请求的原始url
    private String originUrl;
    //扩展字段
    private Map<String, String> extra;
    //缓存key
    private String cacheKey;
    //是否命中缓存
    private boolean cacheHit;
    //是否成功
    private boolean success;
    private String originDomain;
    /**
     * Starts as "empty" and is replaced by the first request metric's library whenever
     * getNetLibrary finds one.
     */
    private String netLibrary = "empty";
    private List<CdnRequestMetrics> requestMetrics;
    //最终成功的域名
    private String finishedDomain;
    //最终错误码
    private int finishedCode = 0;
    //关闭后不再新增扩展字段
    private boolean closed = false;
    //请求过的所有域名
    private List<String> domains = new ArrayList<>();
    private int requestCounter = 0;
    private long totalCostTime;
    //责任田
    private String businessType;

    private String finishedUrl;

    private String finishedCdnIp;

    /**
     * Created lazily, under the object lock, by the first push. Pop and merge also lock, and
     * getEvents empties the stack once it has merged it.
     */
    private Stack<RetryParams> primaryEvents;
    private Stack<RetryParams> secondaryEvents;
    /**
     * Merged and sorted view of both stacks. Once it is non-empty it is returned as is, so events
     * pushed afterwards are not merged in.
     */
    private final List<RetryParams> events = new ArrayList<>();

    /**
     * Keyed by FetchState attempt number, so a later state for the same attempt replaces the
     * earlier one. It is read only in multi-CDN mode.
     */
    private final Map<Integer, FetchTask.FetchState> retryTypes = new ConcurrentHashMap<>();

    /**
     * Selects which retry source getRetryTypeNames and getRetryCounts read.
     */
    private boolean multiCdn;

    public long getTotalCostTime() {
        return totalCostTime;
    }

    public String getRetryTypeNames() {
        // Walks keys 1 through the map size in order. For example, states for attempts 1 and 2
        // give the tag of attempt 1, a comma, then the tag of attempt 2. A key missing in that
        // range prints unknown.
        if (isMultiCdn()) {
            StringBuilder retryNames = new StringBuilder();
            for (int i = 1; i <= SafeCollections.size(retryTypes); i++) {
                FetchTask.FetchState fetchState = SafeCollections.get(retryTypes, i);
                retryNames.append(fetchState != null ? fetchState.getTag() : "unknown");
                if (i !=  SafeCollections.size(retryTypes)) {
                    retryNames.append(",");
                }
            }
            return retryNames.toString();
        } else {
            // Reading events here triggers the one-time merge in getEvents, so even toString
            // empties the stacks.
            List<RetryParams> events = getEvents();
            int totalCount = SafeCollections.size(events);
            // A fetch with no recorded retry events reports no_need.
            if (totalCount == 0) {
                return "no_need";
            }
            StringBuilder retryNames = new StringBuilder();
            for (int index = 0; index < totalCount; index++) {
                RetryParams event = SafeCollections.get(events, index);
                // A null event is skipped along with its comma.
                if (event != null) {
                    retryNames.append(event.getRetryType());
                    if (index != totalCount - 1) {
                        retryNames.append(",");
                    }
                }
            }
            return retryNames.toString();
        }
    }

    public String getDomains() {
        return domains.toString();
    }

    public String getRetryCounts() {
        StringBuilder retryCodesText = new StringBuilder();
        if (isMultiCdn()) {
            // Same walk as getRetryTypeNames, using each state's status code and 0 for a missing
            // key.
            for (int i = 1; i <= SafeCollections.size(retryTypes); i++) {
                FetchTask.FetchState fetchState = SafeCollections.get(retryTypes, i);
                retryCodesText.append(fetchState != null ? fetchState.getStatusCode() : 0);
                if (i !=  SafeCollections.size(retryTypes)) {
                    retryCodesText.append(",");
                }
            }
            return retryCodesText.toString();
        } else {
            List<RetryParams> events = getEvents();
            if (SafeCollections.size(events) > 0) {
                Iterator iterator = SafeCollections.iterator(events);
                while (iterator.hasNext()) {
                    RetryParams event = (RetryParams) iterator.next();
                    if (event == null) {
                        continue;
                    }
                    // Each event code is followed by a comma and the final code closes the list.
                    // For example, codes 100 and 200 with finishedCode 0 give "100,200,0", and no
                    // events give just "0".
                    retryCodesText.append(event.getExceptionCode());
                    retryCodesText.append(",");
                }
            }
            return retryCodesText.append(finishedCode).toString();
        }
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getFinishedCdnIp() {
        return finishedCdnIp;
    }

    @Override
    public String toString() {
        return "CdnMonitorParams{" +
                "allRetryTypes=" + getRetryTypeNames() +
                ", finishedType='" + finishedType + '\'' +
                ", finishedFetchType='" + finishedFetchType + '\'' +
                ", finishedException='" + finishedException + '\'' +
                ", originDomain='" + originDomain + '\'' +
                ", finishedDomain='" + finishedDomain + '\'' +
                ", originUrl='" + originUrl + '\'' +
                ", firstDomain='" + firstDomain + '\'' +
                ", finishedUrl='" + finishedUrl + '\'' +
                ", finishedCode='" + finishedCode + '\'' +
                ", domains=" + getDomains() +
                ", requestCounter='" + requestCounter + '\'' +
                ", businessType='" + businessType + '\'' +
                ", totalCostTime=" + totalCostTime +
                '}';
    }

    public void setRetried(boolean retried) {
        this.retried = retried;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public void setOriginDomain(String originDomain) {
        this.originDomain = originDomain;
    }

    public void setFinishedCode(int finishedCode) {
        this.finishedCode = finishedCode;
    }

    /**
     * The unlocked null check avoids locking before any event was pushed. It is repeated inside
     * the lock, and pop happens only on a non-empty stack, so removal after the merge does
     * nothing.
     */
    public void removePrimaryEvent() {
        if (this.primaryEvents == null) {
            return;
        }

        synchronized (this) {
            if (this.primaryEvents != null && this.primaryEvents.size() > 0) {
                this.primaryEvents.pop();
            }
        }
    }

    public void removeSecondaryEvent() {
        if (this.secondaryEvents == null) {
            return;
        }

        synchronized (this) {
            if (this.secondaryEvents != null && this.secondaryEvents.size() > 0) {
                this.secondaryEvents.pop();
            }
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void addRetryType(FetchTask.FetchState fetchState) {
        // fetchState must not be null, since its attempt number is read before storing.
        SafeCollections.put(retryTypes, fetchState.getAttempt(), fetchState);
    }

    public void setFinishedType(String finishedType) {
        this.finishedType = finishedType;
    }

    public void addExtra(String key, String value) {
        // Extras added after close() are dropped silently; the map is created on first use.
        if (closed) {
            return;
        }
        if (extra == null) {
            extra = new HashMap<>(4);
        }
        SafeCollections.put(extra, key, value);
    }

    public void setRequestMetrics(List<CdnRequestMetrics> requestMetrics) {
        this.requestMetrics = requestMetrics;
    }

    public void setMultiCdn(boolean multiCdn) {
        this.multiCdn = multiCdn;
    }

    public void setRequestCounter(int requestCounter) {
        this.requestCounter = requestCounter;
    }

    public void setTotalCostTime(long totalCostTime) {
        this.totalCostTime = totalCostTime;
    }

    public void addSecondaryEvent(RetryParams event) {
        // Locking on this pairs with getEvents and the remove methods, so push, pop and merge do
        // not interleave.
        synchronized (this) {
            if (secondaryEvents == null) {
                secondaryEvents = new Stack<>();
            }
            secondaryEvents.push(event);
        }
    }

    public void setFinishedFetchType(String finishedFetchType) {
        this.finishedFetchType = finishedFetchType;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public void setFirstDomain(String firstDomain) {
        this.firstDomain = firstDomain;
    }

    public void setFinishedException(String finishedException) {
        this.finishedException = finishedException;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setFinishedCdnIp(String finishedCdnIp) {
        this.finishedCdnIp = finishedCdnIp;
    }

    public String getNetLibrary() {
        // Only the first metric decides the library, and the result is kept in netLibrary.
        if (requestMetrics != null && SafeCollections.size(requestMetrics) > 0) {
            netLibrary = SafeCollections.get(requestMetrics, 0).getNetLibrary();
        }
        return netLibrary;
    }

    public Map<Integer, FetchTask.FetchState> getRetryTypes() {
        return retryTypes;
    }

    public boolean isMultiCdn() {
        return multiCdn;
    }

    public void addPrimaryEvent(RetryParams event) {
        synchronized (this) {
            if (primaryEvents == null) {
                primaryEvents = new Stack<>();
            }
            primaryEvents.push(event);
        }
    }

    public boolean isRetried() {
        return retried;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public List<CdnRequestMetrics> getRequestMetrics() {
        return requestMetrics;
    }

    public boolean isConnectionReused() {
        return connectionReused;
    }

    public void setConnectionReused(boolean connectionReused) {
        this.connectionReused = connectionReused;
    }


    public String getFinishedType() {
        return finishedType;
    }

    public String getFinishedFetchType() {
        return finishedFetchType;
    }

    public String getFinishedException() {
        return finishedException;
    }

    public long getStartTime() {
        return startTime;
    }

    private long startTime;

    public String getOriginDomain() {
        return originDomain;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setFinishedUrl(String finishedUrl) {
        this.finishedUrl = finishedUrl;
    }

    public String getFinishedUrl() {
        return finishedUrl;
    }

    public String getFirstDomain() {
        return firstDomain;
    }

    public int getFinishedCode() {
        return finishedCode;
    }

    public String getFinishedDomain() {
        return finishedDomain;
    }

    public void setFinishedDomain(String finishedDomain) {
        this.finishedDomain = finishedDomain;
    }

    public int getRequestCounter() {
        return requestCounter;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheHit(boolean cacheHit) {
        this.cacheHit = cacheHit;
    }

    public boolean isCacheHit() {
        return cacheHit;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * close only blocks further addExtra calls; the other setters keep working.
     */
    public void close() {
        closed = true;
    }

    //首次调用时合并两个栈中的事件并排序，之后直接返回合并结果
    public List<RetryParams> getEvents() {
        synchronized (this) {
            // A merge already happened, so the cached list is returned and the stacks are not
            // consulted again.
            if (SafeCollections.size(events) > 0) {
                return events;
            }
            if (primaryEvents != null && primaryEvents.size() > 0) {
                // Stack iterates from bottom to top, so events are appended in push order before
                // the sort.
                Iterator<RetryParams> queueIterator = primaryEvents.iterator();
                while (queueIterator.hasNext()) {
                    RetryParams event = queueIterator.next();
                    if (event != null) {
                        events.add(event);
                    }
                }
                // Clearing after copying keeps a later pop from removing an event that is already
                // in the merged list.
                primaryEvents.clear();
            }
            if (secondaryEvents != null && secondaryEvents.size() > 0) {
                Iterator<RetryParams> queueIterator = secondaryEvents.iterator();
                while (queueIterator.hasNext()) {
                    RetryParams event = queueIterator.next();
                    if (event != null) {
                        events.add(event);
                    }
                }
                secondaryEvents.clear();
            }
            if (SafeCollections.size(events) > 0) {
                // Collections.sort uses RetryParams' own ordering, which sets the final order of
                // primary and secondary events together.
                Collections.sort(events);
            }
            return events;
        }
    }
}
