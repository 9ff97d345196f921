package com.valdanor.pinduoduo.net_base.hera.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Timings and flags of one fast-web call, tagged on its okhttp Request. CallTimingEventListener
 * fills the phases, FastWebRequestMonitor reports them, and callbackGuard lets only the first of a
 * request and its backup reach the caller.
 */
public class FastWebTimingModel {
    public long startTime;
    public long backupRetryStartTime;
    public long endTime;
    public long dnsEndTime;
    public long dnsStartTime;
    public long requestBodyEndTime;
    public long requestBodyStartTime;
    public long requestHeadersEndTime;
    public long requestHeadersStartTime;
    public long responseBodyEndTime;
    public long responseBodyStartTime;
    public long responseHeadersStartTime;
    public long requestEndTime;
    public long sslEndTime;
    public long sslStartTime;
    public long connectFailedTime;
    public long connectStartTime;
    public long connectEndTime;
    public int responseCode;
    public String host;
    public String path;
    public String scheme;
    public boolean hasDnsProcess;
    public boolean validReport;
    public boolean isBackupRetry;
    public boolean multiActiveFuncEnable;
    public boolean multiActiveConfigEnable;
    public boolean multiActiveSuccess;
    public String errorMsg;
    public String multiActiveRedirectHost;
    public Map<String, String> extraFields = new HashMap<>();
    public Map<String, Long> extraValues = new HashMap<>();
    public int pquicErrorCode;
    public boolean responseFromQuic;
    public long procDuration;
    public long multiActiveStartTime;
    public long multiActiveEndTime;
    public AtomicBoolean callbackGuard = new AtomicBoolean(false);
    public boolean callbackDelivered;
    public boolean isBackup;
    public AtomicBoolean backupKey = new AtomicBoolean(false);
    public long enqueueTime;
    public AtomicBoolean firstRequestCanceled;
    public long redirectEndTime;
    public boolean hostReplaced;
    public String redirectSource;
    public String redirectHost;
    public long redirectStartTime;
    public boolean webMultiActive;
    public long webMultiActiveTime;
    public boolean isNeedMergeRedirect;
    public long redirectCallStartTime;
    public long requestFailedTime;
    public long responseHeadersEnd;
    public long responseFailedTime;

    @Override
    public String toString() {
        return "FastWebTimingModel{host='" + host + "', path='" + path + "', responseCode=" + responseCode
                + ", startTime=" + startTime + ", endTime=" + endTime + ", isBackup=" + isBackup
                + ", errorMsg='" + errorMsg + "'}";
    }
}
