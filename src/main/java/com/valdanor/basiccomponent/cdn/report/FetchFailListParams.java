/*
 * Carries one failed fetch for CdnReport.reportFailedWithList, including the metrics of every
 * request and the list of domains. The first constructor takes times, the finishing code and the
 * exception directly. The second takes the start time, status code and exception from a FetchState
 * and keeps that FetchState in loadAttempt, which reportFailedWithList then prefers as its source
 * of metrics. finalUrl and loadAttempt are the only fields that can change after construction.
 */
package com.valdanor.basiccomponent.cdn.report;

import com.valdanor.basiccomponent.cdn.FetchTask.FetchState;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;

import java.util.List;

public class FetchFailListParams {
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

    /**
     * Stays null with the first constructor. When it is set, reportFailedWithList ignores
     * metricsList and uses this attempt's monitor.
     */
    public FetchState loadAttempt;

    public final List<CdnRequestMetrics> metricsList;

    public final List<String> domains;

    public FetchFailListParams(long startTime, long finishTime, String urlDomain, String redirectDomain, boolean cancelled, long errorCode, int requestCounter, String fetchType, String headerHost, int finishedCode, Exception exception, List<CdnRequestMetrics> monitorList, List<String> domains, String finalUrl) {
        // Both times pass through TimeUtil.normalize here, while the second constructor takes its
        // start time unnormalized from loadAttempt.
        this.startTime = TimeUtil.normalize(startTime);
        this.finishTime = TimeUtil.normalize(finishTime);
        // The urlDomain argument is stored in fetchType and the fetchType argument in url;
        // reportFailedWithList reads url, not fetchType.
        this.fetchType = urlDomain;
        this.redirectDomain = redirectDomain;
        this.cancelled = cancelled;
        this.errorCode = errorCode;
        this.requestCounter = requestCounter;
        this.url = fetchType;
        this.headerHost = headerHost;
        this.finishedCode = finishedCode;
        this.exception = exception;
        this.metricsList = monitorList;
        this.domains = domains;
        this.finalUrl = finalUrl;
    }

    /**
     * loadAttempt must be non-null, since it is dereferenced for the start time, status code and
     * exception.
     */
    public FetchFailListParams(long finishTime, String urlDomain, String redirectDomain, boolean cancelled, long errorCode, int requestCounter, String fetchType, String headerHost, List<CdnRequestMetrics> monitorList, List<String> domains, String finalUrl,FetchState loadAttempt) {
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
        this.metricsList = monitorList;
        this.domains = domains;
        this.loadAttempt = loadAttempt;
    }
}
