/*
 * Gathers the course of one CDN load, identified by loadId, into a CdnMonitorParams record, and
 * logs and reports each outcome. The loader calls onOptimalFetcherSelected and onLoadStart as
 * attempts begin, and signals the end through onLoadSuccess or one of the on...Failed methods.
 * Most of those end paths run through handleFailure, which writes the result into the record via
 * recordFailure and passes the record to CdnReport. Per-attempt retry failures go through
 * handleRetryFailure instead, which reports the attempt and may append a retry event to the
 * record. The closePreheat and useMonitorInfo fields change what every log description contains.
 */
package com.valdanor.basiccomponent.cdn.report;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.basiccomponent.cdn.monitor.ConnectionInfoHolder;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class LoadEventListener {

    private final long loadId;
    private final String businessType;
    /**
     * Set by onOptimalFetcherSelected; when true, each describe method appends closePreheat:true
     * to its log suffix.
     */
    private boolean closePreheat = false;
    /**
     * When true, log descriptions take metrics from the load attempt's own monitor instead of the
     * metrics list, and handleRetryFailure no longer adds retry events to the record.
     */
    private boolean useMonitorInfo;
    /**
     * The one record for this load, created with the listener and filled in by the callbacks; it
     * is the object handed to CdnReport.reportFinished.
     */
    private final CdnMonitorParams monitorRecord = new CdnMonitorParams();

    /**
     * The record's start time is set to loadId itself, and the third argument becomes the record's
     * finished CDN IP.
     */
    public LoadEventListener(long loadId, String businessType, String cdnIp) {
        this.loadId = loadId;
        this.businessType = businessType;
        monitorRecord.setStartTime(loadId);
        monitorRecord.setBusinessType(businessType);
        monitorRecord.setFinishedCdnIp(cdnIp);
    }

    /**
     * Drops one of the two retry-event lists: a "sync" load mode clears the primary list, and any
     * other mode clears the secondary list.
     */
    public void onLoadModeChanged(String loadMode) {
        if (SafeCollections.stringEquals("sync", (Object) loadMode)) {
            monitorRecord.removePrimaryEvent();
        } else {
            monitorRecord.removeSecondaryEvent();
        }
    }

    public void onOptimalFetcherSelected(boolean closePreheat, boolean success, long startTs,
                                         String url, String optimalUrl, String cacheKey) {
        this.closePreheat = closePreheat;
        // The closePreheat value is also stored as the record's cache-hit flag, so both always
        // agree.
        monitorRecord.setCacheHit(closePreheat);
        monitorRecord.setSuccess(success);
        monitorRecord.setOriginUrl(url);
        monitorRecord.setOriginDomain(UrlUtil.getHost(url));
        monitorRecord.setCacheKey(cacheKey);
        Logger2.debug("Cdn.EventListener", businessType + " loadId:" + loadId + ", getOptimalFetcherUrl cost:" +
                TimeUtil.elapsedSince(startTs) + " ms, \n" + optimalUrl);
    }

    public void setUseMonitorInfo(boolean useMonitorInfo) {
        this.useMonitorInfo = useMonitorInfo;
        // Mirrored into the record's multi-CDN field, so the reported record carries the same
        // choice that drives the log descriptions.
        monitorRecord.setMultiCdn(useMonitorInfo);
    }

    public boolean isUseMonitorInfo() {
        return useMonitorInfo;
    }

    public void onLoadStart(String fetchType, int requestCounter, String fetchUrl,
                            String hostName, boolean downgradeIp) {
        String logMsg = businessType + " load start, loadId:" + loadId + ", fetchType:" + fetchType +
                ", counter:" + requestCounter;
        if (downgradeIp) {
            logMsg += ", downgradeIp headerHost:" + monitorRecord.getCacheKey() + ", fetchUrl:" + fetchUrl;
        } else {
            logMsg += ", fetchUrl:" + fetchUrl;
        }
        Logger2.info("Cdn.EventListener", logMsg);
        // Only the host of the first attempt is kept as the first domain; later attempts,
        // including retries on another host, leave it unchanged.
        if (monitorRecord.getFirstDomain() == null) {
            monitorRecord.setFirstDomain(hostName);
        }
        // Each downgraded attempt adds an extra keyed by its counter. For example, counter 2
        // stores downgradeIp_2 mapped to the host name, so several downgrades do not overwrite one
        // another.
        if (downgradeIp) {
            monitorRecord.addExtra("downgradeIp_" + requestCounter, hostName);
        }
    }

    /**
     * Passing a null message skips the error log but still records the outcome and reports it as
     * finished. The failed-list report is sent only when finishedCode is not 200.
     */
    public void onLoadSuccess(FetchFailListParams params, long respSize) {
        Logger2.info("Cdn.EventListener", businessType + " load success" + describeSuccess(params, respSize));
        handleFailure(params, null);
    }

    /**
     * A success that arrives after the load has already ended is only logged; the record and the
     * reports are left alone.
     */
    public void onBelatedSuccess(FetchFailListParams params, long respSize) {
        Logger2.info("Cdn.EventListener", businessType + " load success ignore for belated" + describeSuccess(params, respSize));
    }

    public void onOneTimeFailed(FetchFailListParams failedParams) {
        handleFailure(failedParams, " load failed, end for one time");
    }

    public void onLimitFailed(FetchFailListParams failedParams) {
        handleFailure(failedParams, " load failed, end for limit times");
    }

    public void onDisconnectedFailed(FetchFailListParams failedParams) {
        handleFailure(failedParams, " load failed, end for disconnected");
    }

    /**
     * Ignored failures are logged and recorded but never reported as finished. They reach the
     * failed-list report only for status 403 or 451, so a 404 produces just the log line and the
     * record update.
     */
    public void onIgnoredFailure(FetchFailListParams failedParams) {
        Logger2.error("Cdn.EventListener", businessType + " load failed, end for ignore" + describeFailure(failedParams));
        int errorCode = failedParams.finishedCode;
        if (errorCode == 403 || errorCode == 451) {
            CdnReport.reportFailedWithList(businessType, failedParams);
        }
        recordFailure(failedParams);
    }

    public void onUnknownFailed(FetchFailListParams failedParams) {
        handleFailure(failedParams, " load failed, end for unknown");
    }

    public void onRedirectRetryFailed(FetchFailParams failedParams) {
        handleRetryFailure(failedParams, " load failed, redirect domain retry");
    }

    public void onOneTimeRetryFailed(FetchFailParams failedParams) {
        handleRetryFailure(failedParams, " load failed, one time retry");
    }

    public void onReplaceHttpRetryFailed(FetchFailParams failedParams) {
        handleRetryFailure(failedParams, " load failed, replace http retry");
    }

    public void onDowngradeRetryFailed(FetchFailParams failedParams) {
        handleRetryFailure(failedParams, " load failed, downgrade retry");
    }

    public void onRemoveQueryRetryFailed(FetchFailParams failedParams) {
        handleRetryFailure(failedParams, " load failed, remove query retry");
    }

    /**
     * Adds a retry event whatever useMonitorInfo is, unlike handleRetryFailure, which does so only
     * when monitor info is off.
     */
    public void onRetryReport(FetchFailParams failedParams) {
        reportToMonitor(failedParams);
    }

    public CdnMonitorParams getMonitorRecord() {
        return monitorRecord;
    }

    public void setMonitorFlags(boolean connectionReused, boolean retryRequest) {
        monitorRecord.setConnectionReused(connectionReused);
        monitorRecord.setRetried(retryRequest);
    }

    /**
     * Builds the log suffix for a final failure. The cancel cost is the time elapsed since the
     * value in the errorCode field.
     */
    private String describeFailure(FetchFailListParams failedParams) {
        StringBuilder msg = new StringBuilder();
        msg.append(", loadId:").append(loadId);
        msg.append(", fetchType:").append(failedParams.redirectDomain);
        if (failedParams.cancelled) {
            msg.append(", cancel:true");
            long cancelTs = TimeUtil.elapsedSince(failedParams.errorCode);
            msg.append(", cancelCost:").append(cancelTs);
        }
        msg.append(", counter:").append(failedParams.requestCounter);
        msg.append(", lately:").append(failedParams.startTime);
        msg.append(", total:").append(failedParams.finishTime);
        if (closePreheat) {
            msg.append(", closePreheat:").append(closePreheat);
        }
        msg.append(", errorCode:").append(failedParams.finishedCode);
        msg.append(", e:").append(failedParams.exception != null ? failedParams.exception.toString() : "");
        msg.append(", failedUrl:").append(failedParams.url);
        msg.append(", allDomains:").append(failedParams.domains);
        // With monitor info on, the metrics come from the load attempt; otherwise they come from
        // the last entry of the metrics list.
        if (isUseMonitorInfo()) {
            CdnRequestMetrics requestMetrics = failedParams.loadAttempt.getMonitor();
            if (requestMetrics != null) {
                msg.append(", ").append(requestMetrics);
            }
        } else {
            // only the metrics of the last request are appended
            if (failedParams.metricsList != null && SafeCollections.size(failedParams.metricsList) == failedParams.requestCounter) {
                // The list is read only when its size equals requestCounter. For example, counter
                // 3 with three entries reads index 2; any size mismatch appends no metrics.
                CdnRequestMetrics requestMetrics = SafeCollections.getAt(failedParams.metricsList,
                        failedParams.requestCounter - 1);
                if (requestMetrics != null) {
                    msg.append(", ").append(requestMetrics);
                }
            }
        }
        String errorDesc = getErrorDescription(failedParams.url);
        if (!TextUtils.isEmpty(errorDesc)) {
            msg.append(errorDesc);
        }
        return msg.toString();
    }

    /**
     * Same layout as describeFailure, but for one attempt: its single metric is appended directly,
     * and no domain list is shown.
     */
    private String describeRetryFailure(FetchFailParams failedParams) {
        StringBuilder msg = new StringBuilder();
        msg.append(", loadId:").append(loadId);
        msg.append(", fetchType:").append(failedParams.redirectDomain);
        if (failedParams.cancelled) {
            msg.append(", cancel:true");
            long cancelTs = TimeUtil.elapsedSince(failedParams.errorCode);
            msg.append(", cancelCost:").append(cancelTs);
        }
        msg.append(", counter:").append(failedParams.requestCounter);
        msg.append(", lately:").append(failedParams.startTime);
        msg.append(", total:").append(failedParams.finishTime);
        if (closePreheat) {
            msg.append(", closePreheat:").append(closePreheat);
        }
        msg.append(", errorCode:").append(failedParams.finishedCode);
        msg.append(", e:").append(failedParams.exception != null ? failedParams.exception.toString() : "");
        msg.append(", failedUrl:").append(failedParams.url);
        if (failedParams.metric != null) {
            msg.append(", ").append(failedParams.metric);
        }
        String errorDesc = getErrorDescription(failedParams.url);
        if (!TextUtils.isEmpty(errorDesc)) {
            msg.append(errorDesc);
        }
        return msg.toString();
    }

    /**
     * Success suffix: it leaves out the cancel, error code and exception fields and adds the
     * response size. Metrics are picked the same way as in describeFailure.
     */
    private String describeSuccess(FetchFailListParams successParams, long respSize) {
        StringBuilder msg = new StringBuilder();
        msg.append(", loadId:").append(loadId);
        msg.append(", fetchType:").append(successParams.redirectDomain);
        msg.append(", counter:").append(successParams.requestCounter);
        msg.append(", lately:").append(successParams.startTime);
        msg.append(", total:").append(successParams.finishTime);
        msg.append(", size:").append(respSize);
        if (closePreheat) {
            msg.append(", closePreheat:").append(closePreheat);
        }
        msg.append(", fetchUrl:").append(successParams.url);
        msg.append(", allDomains:").append(successParams.domains);
        if (isUseMonitorInfo()) {
            CdnRequestMetrics requestMetrics = successParams.loadAttempt.getMonitor();
            if (requestMetrics != null) {
                msg.append(", ").append(requestMetrics);
            }
        } else {
            if (successParams.metricsList != null
                    && SafeCollections.size(successParams.metricsList) == successParams.requestCounter) {
                CdnRequestMetrics requestMetrics = SafeCollections.getAt(successParams.metricsList,
                        successParams.requestCounter - 1);
                if (requestMetrics != null) {
                    msg.append(", ").append(requestMetrics);
                }
            }
        }
        return msg.toString();
    }

    /**
     * Turns one attempt into a RetryParams event. fetchType becomes the retry type, redirectDomain
     * the fetch type, headerHost the retry URL and startTime the cost time. Events whose
     * redirectDomain is "sync" go to the primary list, and all others to the secondary list.
     */
    private void reportToMonitor(FetchFailParams params) {
        RetryParams retryParams = new RetryParams();
        retryParams.setRetryType(params.fetchType);
        retryParams.setFetchType(params.redirectDomain);
        retryParams.setRetryUrl(params.headerHost);
        retryParams.setRetryTimes(params.requestCounter);
        retryParams.setCostTime(params.startTime);
        retryParams.setExceptionCode(params.finishedCode);
        retryParams.setExceptionDesc(params.exception != null ? params.exception.toString() : "");
        if (SafeCollections.stringEquals("sync", (Object) params.redirectDomain)) {
            monitorRecord.addPrimaryEvent(retryParams);
        } else {
            monitorRecord.addSecondaryEvent(retryParams);
        }
    }

    /**
     * Returns ", " followed by the connection description stored for this exact URL, or an empty
     * string when none is stored.
     */
    private String getErrorDescription(String url) {
        StringBuilder builder = new StringBuilder();
        String description = ConnectionInfoHolder.connectionInfoMap.get(url);
        if (!TextUtils.isEmpty(description)) {
            builder.append(", ");
            builder.append(description);
        }
        return builder.toString();
    }

    /**
     * Common end path for final outcomes. recordFailure runs before reportFinished, so the report
     * carries this outcome whenever recordFailure accepts it. The failed-list report is sent for
     * any finishedCode other than 200.
     */
    private void handleFailure(FetchFailListParams failListParams, String msg) {
        if (msg != null) {
            Logger2.error("Cdn.EventListener", businessType + msg + describeFailure(failListParams));
        }
        recordFailure(failListParams);
        CdnReport.reportFinished(failListParams.cancelled, monitorRecord);
        if (failListParams.finishedCode != 200) {
            CdnReport.reportFailedWithList(businessType, failListParams);
        }
    }

    private void handleRetryFailure(FetchFailParams failParams, String msg) {
        // A cancelled attempt is logged with a fixed no-retry message instead of the caller's, but
        // it is still reported as failed.
        if (failParams.cancelled) {
            msg = " load failed, no need retry";
        }
        Logger2.warn("Cdn.EventListener", businessType + msg + describeRetryFailure(failParams));
        CdnReport.reportFailed(businessType, failParams);
        if (!isUseMonitorInfo()) {
            reportToMonitor(failParams);
        }
    }

    /**
     * Synchronized on the listener, so concurrent end callbacks update the record one at a time.
     * It decides whether this outcome may overwrite what is already recorded.
     */
    private void recordFailure(FetchFailListParams params) {
        synchronized (this) {
            // Once a 200 is recorded, nothing replaces it, so a later failure cannot turn a
            // success into an error.
            if (monitorRecord.getFinishedCode() == 200) {
                return;
            }
            // an already recorded non-ignored result is not replaced by an ignored one
            if (monitorRecord.getFinishedType() != null &&
                    !SafeCollections.stringEquals("ignore", (Object) monitorRecord.getFinishedType())) {
                if (SafeCollections.stringEquals("ignore", (Object) params.fetchType)) {
                    return;
                }
            }
            // All result fields are written together under the lock, so the record never mixes
            // fields from two outcomes.
            monitorRecord.setFinishedCode(params.finishedCode);
            monitorRecord.setFinishedUrl(params.url);
            monitorRecord.setFinishedDomain(params.headerHost);
            monitorRecord.setFinishedType(params.fetchType);
            monitorRecord.setFinishedFetchType(params.redirectDomain);
            monitorRecord.setTotalCostTime(params.finishTime);
            monitorRecord.setRequestCounter(params.requestCounter);
            monitorRecord.setFinishedException(params.exception != null ? params.exception.toString() : null);
            monitorRecord.setRequestMetrics(params.metricsList);
            monitorRecord.setDomains(params.domains);
        }
    }

    /**
     * Creates one listener per load; LoadEventListenerFactory implements it.
     */
    public interface ListenerFactory {
        LoadEventListener createListener(long loadId);
    }

}
