/*
 * Carries one failed fetch with a single metrics object for CdnReport.reportFailed, which reads
 * the cancel flag, domains, URLs, codes, counter, exception and metric. The first constructor
 * takes every value directly and normalizes both times. The second takes the start time, status
 * code, exception and metric from a FetchState and also keeps it in loadAttempt. Either way,
 * metric is filled for reportFailed to pass on.
 */
package com.valdanor.basiccomponent.cdn.report;

import com.valdanor.basiccomponent.cdn.FetchTask.FetchState;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;

public class FetchFailParams {
    public final boolean cancelled;

    public final String redirectDomain;

    public final long errorCode;

    public final String headerHost;

    public final int finishedCode;

    public final long startTime;

    public final long finishTime;

    public final int requestCounter;

    public final String fetchType;

    public final String url;

    public String finalUrl;

    public final Exception exception;

    public FetchState loadAttempt;

    public final CdnRequestMetrics metric;

    public FetchFailParams(long startTime, long finishTime, String urlDomain, String redirectDomain, boolean cancelled, long errorCode, int requestCounter, String fetchType, String headerHost, int finishedCode, Exception exception, CdnRequestMetrics monitors, String finalUrl) {
        this.startTime = TimeUtil.normalize(startTime);
        this.finishTime = TimeUtil.normalize(finishTime);
        // The urlDomain argument is stored in fetchType and the fetchType argument in url;
        // reportFailed reads url and passes redirectDomain where reportFetchFailed expects a fetch
        // type.
        this.fetchType = urlDomain;
        this.redirectDomain = redirectDomain;
        this.cancelled = cancelled;
        this.errorCode = errorCode;
        this.requestCounter = requestCounter;
        this.url = fetchType;
        this.headerHost = headerHost;
        this.finishedCode = finishedCode;
        this.exception = exception;
        this.metric = monitors;
        this.finalUrl = finalUrl;
    }

    /**
     * loadAttempt must be non-null. Its monitor becomes metric, so this path reports the attempt's
     * own metrics.
     */
    public FetchFailParams(long finishTime, String urlDomain, String redirectDomain, boolean cancelled, long errorCode, int requestCounter, String fetchType, String headerHost, String finalUrl, FetchState loadAttempt) {
        this.startTime = loadAttempt.getStartTime();
        this.finishTime = TimeUtil.normalize(finishTime);
        this.fetchType = urlDomain;
        this.redirectDomain = redirectDomain;
        this.cancelled = cancelled;
        this.errorCode = errorCode;
        this.requestCounter = requestCounter;
        this.url = fetchType;
        this.headerHost = headerHost;
        this.finalUrl = finalUrl;
        this.finishedCode =  loadAttempt.getStatusCode();
        this.exception = loadAttempt.getException();
        this.metric = loadAttempt.getMonitor();
        this.loadAttempt = loadAttempt;
    }
}
