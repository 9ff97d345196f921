/*
 * Batches and uploads event logs for one domain and port pair. New logs enter memQueue and are
 * saved to the database on the storage handler. trimMemCache moves the oldest into diskQueue,
 * which is also refilled from the database, so memory stays within memCacheLimit while stored logs
 * wait. A single delayed flush task on the report handler sends a size-bounded batch, after
 * dropping logs rejected by the delegate's filter. Success deletes the sent logs, failure counts
 * errors that lengthen later intervals, and either way the next flush is scheduled while logs
 * remain.
 */
package com.valdanor.pinduoduo.event.domain;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.event.config.ConfigManager;
import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.delegate.EventDelegateFacade;
import com.valdanor.pinduoduo.event.entity.EventDeque;
import com.valdanor.pinduoduo.event.entity.EventReport;
import com.valdanor.pinduoduo.event.entity.EventReportable;
import com.valdanor.pinduoduo.event.filter.Filter;
import com.valdanor.pinduoduo.event.gate.EventSwitch;
import com.valdanor.pinduoduo.event.log.EventLogger;
import com.valdanor.pinduoduo.event.network.EventHttpClient;
import com.valdanor.pinduoduo.event.net.EventRequest;
import com.valdanor.pinduoduo.event.net.EventResponse;
import com.valdanor.pinduoduo.event.net.HttpCallbacks;
import com.valdanor.pinduoduo.event.util.EventPayloadBuilder;
import com.valdanor.pinduoduo.event.storage.EventDatabase;
import com.valdanor.pinduoduo.event.executor.EventExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DomainReporter {

    private static final String TAG = "Event.Domain";
    private final String logTag = TAG;

    private final String domainName;
    private final int port;

    private final String logPrefix;

    /**
     * memQueue holds logs added in this session; diskQueue holds logs moved out of memQueue and
     * logs loaded from the database; batches take from memQueue first.
     */
    private final EventDeque memQueue = new EventDeque();
    private final EventDeque diskQueue = new EventDeque();

    // ids deleted while a load from the database is in progress
    private final Set<String> deletedIds = new HashSet<>();

    /**
     * requesting spans send to response and blocks early rescheduling; loading allows one database
     * load at a time; dbExhausted stops loads and also marks that a deprecated domain's deletion
     * was already posted.
     */
    private boolean requesting;
    private boolean loading;
    private boolean dbExhausted;

    private Runnable flushTask;
    /**
     * Elapsed-realtime deadline of the pending flush, or Long.MAX_VALUE when none is pending.
     */
    private long nextFlushTime = Long.MAX_VALUE;
    /**
     * Zero until the first request; after that it lets the next interval subtract the time already
     * spent since that request.
     */
    private long requestStartTime;
    private int failCount;
    private int serverErrorCount;
    /**
     * Highest importance among pending logs; it only goes above 1 when the domain has a custom
     * interval control.
     */
    private int importance = 1;
    private boolean hasCustomControl = false;

    public DomainReporter(String domainName, int port) {
        logPrefix = "[" + domainName + ":" + port + "] ";
        this.domainName = domainName;
        this.port = port;
        // The queues are still empty here, so this schedules a load of the diskQueue share, e.g.
        // 100 logs for a limit of 300.
        trimMemCache();
    }

    public void addLog(EventReport log) {
        if (log == null) {
            return;
        }
        EventDomainConfig domainConfig = ConfigManager.getInstance().getDomainConfig(domainName);
        hasCustomControl = domainConfig.getCustomFlushIntervalControl() != null;
        // A deprecated domain drops the log, and its stored logs are deleted only once, because
        // dbExhausted guards the post and also blocks later loads.
        if (domainConfig.isDeprecated()) {
            if (!dbExhausted) {
                dbExhausted = true;
                EventExecutor.getStorageHandler().post("Event.deprecate", this::deleteDomainLogs);
            }
            return;
        }
        memQueue.addLast(log);
        EventDatabase.onLogAdded(log);
        EventExecutor.getStorageHandler().post("Event.save", () -> saveLog(log));
        // A more important log can move the pending flush earlier; when it does, resetFlushState
        // has already scheduled the new flush, so scheduleFlush is skipped.
        if (hasCustomControl && log.getImportance() > importance) {
            importance = log.getImportance();
            boolean rescheduled = tryRescheduleEarlier();
            if (rescheduled) {
                EventLogger.log(logTag, logPrefix + "reset timer (higher importance)");
                return;
            }
        }
        scheduleFlush();
    }

    private void deleteDomainLogs() {
        EventDatabase.deleteDomainLogs(domainName);
    }

    private void saveLog(EventReport log) {
        EventLogger.log(logTag, logPrefix + "save logId=" + log.getLogId());
        EventDatabase.saveLog(log);
        EventDatabase.onLogSaved(log);
    }

    /**
     * Reschedules only when the recomputed deadline comes before the current one or the current
     * one has passed, e.g. now 10000, deadline 40000, interval 5000 gives 15000 and a reschedule.
     * During a request nothing changes, because the response reschedules.
     */
    private boolean tryRescheduleEarlier() {
        if (requesting || flushTask == null) {
            return false;
        }
        int nextInterval = computeFlushInterval();
        long now = SystemClock.elapsedRealtime();
        if ((now + nextInterval) < nextFlushTime || now >= nextFlushTime) {
            EventExecutor.getReportHandler().removeCallbacks(flushTask);
            resetFlushState();
            return true;
        }
        return false;
    }

    private void scheduleFlush() {
        // At most one flush task exists at a time; its deadline is kept for tryRescheduleEarlier.
        if (memQueue.size() + diskQueue.size() == 0) {
            return;
        }
        if (flushTask != null) {
            return;
        }
        flushTask = this::sendLogs;
        importance = computeImportance();
        int nextInterval = computeFlushInterval();
        EventLogger.log(logTag, logPrefix + "report next after %d", nextInterval);
        nextFlushTime = SystemClock.elapsedRealtime() + nextInterval;
        EventExecutor.getReportHandler().postDelayed("Event.interval", flushTask, nextInterval);
    }

    private void sendLogs() {
        // Batched logs stay in the queues until removeLogs runs, so logs from a failed request are
        // sent again.
        List<EventReportable> logs = collectBatch();
        int totalCount = SafeCollections.size(logs);
        Filter.FilterConf filterConf = EventDelegateFacade.getDomainFilterConf(domainName);
        if (filterConf != null) {
            // filterLogs removes rejected entries from logs in place; their ids are deleted
            // without being sent, and the attempt ends if nothing is left.
            List<String> filteredLogs = filterLogs(logs, filterConf);
            if (filteredLogs != null && !filteredLogs.isEmpty()) {
                EventLogger.log(logTag, "total " + totalCount
                        + ", tracking " + SafeCollections.size(logs)
                        + ", filtered " + SafeCollections.size(filteredLogs)
                        + " logs " + filteredLogs);
                removeLogs(filteredLogs);
                if (logs.isEmpty()) {
                    resetFlushState();
                    return;
                }
            }
        }
        String batch = EventPayloadBuilder.buildPayload(logs);
        // An empty payload ends the attempt without a request, and the logs stay queued.
        if (TextUtils.isEmpty(batch)) {
            resetFlushState();
            return;
        }
        List<String> logIds = EventPayloadBuilder.collectLogIds(logs);
        EventLogger.log(logTag, logPrefix + "sendRequest logs=" + EventPayloadBuilder.formatLogIds(logIds));
        requesting = true;
        requestStartTime = SystemClock.elapsedRealtime();
        sendRequest(batch, response -> handleResponse(logIds, response));
    }

    private void handleResponse(List<String> logIds, EventResponse response) {
        boolean success = response != null && response.isSuccess();
        EventLogger.log(logTag, logPrefix
                + (success ? "success" : "failed")
                + ", response=" + response
                + ", logs=" + EventPayloadBuilder.formatLogIds(logIds));
        requesting = false;
        if (success) {
            serverErrorCount = 0;
            failCount = 0;
            removeLogs(logIds);
        } else {
            // A status of 300 or more counts as a server error, which doubles later intervals per
            // error; a null response or lower status counts as a plain failure.
            if (response != null && response.getStatusCode() >= 300) {
                serverErrorCount++;
            } else {
                failCount++;
            }
            // Logs added during the request may have pushed memQueue past its share.
            trimMemCache();
        }
        resetFlushState();
    }

    private void sendRequest(String payload, HttpCallbacks.Callback2 callback) {
        String host = domainName;
        EventDomainConfig domainConfig = ConfigManager.getInstance().getDomainConfig(domainName);
        if (!TextUtils.isEmpty(domainConfig.getRedirectUrl())) {
            host = domainConfig.getRedirectUrl();
        }
        // httpsEnabled picks the scheme, and the redirect host, when set, replaces the domain; the
        // header carries the port.
        String url = domainConfig.isHttpsEnabled() ? "https://" + host : "http://" + host;
        HashMap<String, String> headers = new HashMap<String, String>() {{
            put("tk-ext", "_ch=" + port);
        }};
        EventRequest eventRequest = new EventRequest(url, payload, headers, domainConfig.isGzipEnabled());
        eventRequest.setEncryptLevel(domainConfig.getEncryptLevel());
        EventHttpClient.send(eventRequest, callback);
    }

    /**
     * flushTask must be null before scheduleFlush, or no new task is posted.
     */
    private void resetFlushState() {
        flushTask = null;
        importance = 1;
        nextFlushTime = Long.MAX_VALUE;
        scheduleFlush();
    }

    private void removeLogs(List<String> logs) {
        if (logs == null || SafeCollections.size(logs) == 0) {
            return;
        }
        // A batch can span both queues. During a load, the ids are also recorded so the load does
        // not queue them again.
        memQueue.removeAll(logs);
        diskQueue.removeAll(logs);
        EventExecutor.getStorageHandler().post("Event.delete", () -> deleteLogs(logs));
        if (loading) {
            deletedIds.addAll(logs);
        }
        trimMemCache();
    }

    private static void deleteLogs(List<String> logs) {
        EventDatabase.deleteLogs(logs);
    }

    private void trimMemCache() {
        EventDomainConfig domainConfig = ConfigManager.getInstance().getDomainConfig(domainName);
        if (domainConfig.isDeprecated()) {
            memQueue.clear();
            diskQueue.clear();
            return;
        }

        // two thirds of the cache hold new logs, the rest holds logs moved out or loaded from the database
        int memoryLimit = domainConfig.getMemCacheLimit() * 2 / 3;
        // Example: a limit of 300 gives memoryLimit 200 and diskLimit 100; with 250 in memQueue,
        // 50 are copied to diskQueue and the same count is trimmed from memQueue.
        int diskLimit = domainConfig.getMemCacheLimit() - memoryLimit;

        if (memQueue.size() > memoryLimit) {
            int count = memQueue.size() - memoryLimit;
            int remaining = count;
            for (EventReportable report : memQueue) {
                diskQueue.addFirst(report);
                if (--remaining == 0) {
                    break;
                }
            }
            memQueue.trimFirst(count);
        }
        // Logs trimmed from diskQueue remain stored, so loading is allowed again; below two thirds
        // of the share, e.g. under 66 of 100, enough rows are requested to fill it.
        if (diskQueue.size() > diskLimit) {
            diskQueue.trimLast(diskQueue.size() - diskLimit);
            dbExhausted = false;
        } else if (diskQueue.size() < diskLimit * 2 / 3) {
            scheduleLoad(diskLimit - diskQueue.size());
        }
    }

    private void scheduleLoad(int count) {
        if (count == 0 || loading || dbExhausted) {
            return;
        }
        // The number of logs already held is passed to queryLogs with the requested count.
        int currentCount = memQueue.size() + diskQueue.size();
        loading = true;
        EventExecutor.getStorageHandler().post("Event.load", () -> loadLogs(count, currentCount));
    }

    private void loadLogs(int count, int currentCount) {
        // Runs on the storage handler; the result goes back to the report handler, where the
        // queues are changed.
        List<EventReportable> logs = EventDatabase.queryLogs(domainName, port, count, currentCount);
        EventExecutor.getReportHandler().post("Event.load", () -> onLogsLoaded(logs, count));
    }

    private void onLogsLoaded(List<EventReportable> logs, int count) {
        // Fewer rows than requested means the database has no more for now.
        if (logs == null || SafeCollections.size(logs) < count) {
            dbExhausted = true;
        }
        if (logs != null) {
            List<String> loadedIds = new ArrayList<>();
            Iterator iterator = SafeCollections.iterator(logs);
            while (iterator.hasNext()) {
                EventReportable report = (EventReportable) iterator.next();
                String logId = report.getLogId();
                if (TextUtils.isEmpty(logId)) {
                    continue;
                }
                // A row already queued, or deleted during the load, used up part of the requested
                // count, so more rows may remain and dbExhausted is cleared.
                if (memQueue.contains(report) || diskQueue.contains(report)
                        || deletedIds.contains(logId)) {
                    dbExhausted = false;
                    continue;
                }
                diskQueue.addLast(report);
                loadedIds.add(logId);
            }
            EventLogger.log(logTag, logPrefix + "get logs from db: " + EventPayloadBuilder.formatLogIds(loadedIds));
        }
        loading = false;
        deletedIds.clear();
        scheduleFlush();
    }

    private List<EventReportable> collectBatch() {
        EventDomainConfig domainConfig = ConfigManager.getInstance().getDomainConfig(domainName);
        int maxBulkSize = domainConfig.getFlushBulkSize();
        List<EventReportable> entries = new ArrayList<>();
        int totalSize = 0;
        totalSize = fillBatch(memQueue, entries, totalSize, maxBulkSize);
        totalSize = fillBatch(diskQueue, entries, totalSize, maxBulkSize);
        return entries;
    }

    private int fillBatch(EventDeque queue, List<EventReportable> entries, int totalSize, int maxBulkSize) {
        int size;
        for (EventReportable log : queue) {
            String logStr = log.getEventString();
            size = TextUtils.isEmpty(logStr) ? 0 : SafeCollections.length(logStr);
            // The first entry is always taken, even if it is oversized. Example: with a limit of
            // 20480 and 10000-char strings, the totals go 10001, then 20002, and the third entry
            // breaks out.
            if (totalSize > 0 && (totalSize + size) > maxBulkSize) {
                break;
            }
            totalSize += size + 1;
            entries.add(log);
        }
        return totalSize;
    }

    /**
     * Returns the maximum over memQueue only, or -2 when it is empty.
     */
    private int computeImportance() {
        if (!hasCustomControl) {
            return 1;
        }
        int result = -2;
        for (EventReportable report : memQueue) {
            result = Math.max(result, report.getImportance());
        }
        return result;
    }

    /**
     * Starts from the custom control's interval or the per-port value, then applies error backoff,
     * a jitter of 0.5x to 1.5x and the cap, and finally subtracts the time since the last request.
     */
    private int computeFlushInterval() {
        EventDomainConfig domainConfig = ConfigManager.getInstance().getDomainConfig(domainName);
        int interval;
        int maxIntervalOverride = -1;
        boolean enableCommonBackoff = false;
        EventDomainConfig.FlushIntervalControl customControl = domainConfig.getCustomFlushIntervalControl();
        if (customControl != null) {
            interval = customControl.getInterval(port, importance);
            maxIntervalOverride = customControl.getMaxInterval(port, importance);
            enableCommonBackoff = customControl.isBackoffEnabled();
        } else {
            interval = -1;
        }
        if (interval < 0) {
            interval = domainConfig.getFlushInterval(port);
        }
        // After any error, an interval below 1000 is raised to 1000.
        if (interval < 1000) {
            if (serverErrorCount + failCount > 0) {
                interval = 1000;
            }
        }
        // The cap is taken before backoff, so backoff only grows the interval up to
        // max(maxFlushInterval, base interval).
        int maxInterval = Math.max(domainConfig.getMaxFlushInterval(), interval);
        if (failCount > 10 && failCount < 20) {
            interval *= 2;
        } else if (failCount >= 20) {
            interval *= 5;
        }
        if (serverErrorCount > 0) {
            // Example: a base of 1000 with 3 server errors gives 8000; the exponent stops at 10,
            // i.e. x1024.
            interval *= (int) Math.pow(2, Math.min(serverErrorCount, 10));
            // overflow falls back to the maximum
            if (interval <= 0) {
                interval = maxInterval;
            }
        }
        if (EventSwitch.isDefaultEnabled()) {
            int totalError = failCount + serverErrorCount;
            // Plain mode doubles above 5 total errors and triples above 10; common backoff
            // multiplies by 2^totalError above 3, by 128 above 7 and by 256 above 10, and lets the
            // control's max raise the cap.
            if (!enableCommonBackoff) {
                if (totalError > 10) {
                    interval *= 3;
                } else if (totalError > 5) {
                    interval *= 2;
                }
            } else {
                if (totalError > 10) {
                    interval *= (int) Math.pow(2, 8);
                } else if (totalError > 7) {
                    interval *= (int) Math.pow(2, 7);
                } else if (totalError > 3) {
                    interval *= (int) Math.pow(2, totalError);
                }
                maxInterval = Math.max(maxInterval, maxIntervalOverride);
                if (interval <= 0) {
                    interval = maxInterval;
                }
            }
        }
        // random jitter between 0.5x and 1.5x
        interval = (int) ((Math.random() + 0.5) * interval);
        interval = Math.min(interval, maxInterval);
        if (requestStartTime == 0) {
            return interval;
        } else {
            // Negative drift is the time since the last request began; within 60 s it shortens the
            // interval, e.g. 5000 minus 2000 gives 3000, never below 0.
            long requestTimeDrift = requestStartTime - SystemClock.elapsedRealtime();
            if (requestTimeDrift < 0 && requestTimeDrift > -60 * 1000) {
                return Math.max(interval + (int) requestTimeDrift, 0);
            }
            return interval;
        }
    }

    private List<String> filterLogs(List<EventReportable> logs, Filter.FilterConf filterConf) {
        if (logs.isEmpty()) {
            return null;
        }
        if (filterConf == null) {
            return null;
        }
        Filter filter = new Filter(filterConf);
        List<String> filteredLogIds = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(logs);
        while (iterator.hasNext()) {
            EventReportable next = (EventReportable) iterator.next();
            String version = extractAppVersion(next);
            // Each log is judged by the app version parsed from its event string and by its time.
            if (!filter.accept(version, next.getTime())) {
                iterator.remove();
                filteredLogIds.add(next.getLogId());
            }
        }
        return filteredLogIds;
    }

    /**
     * Example: "a=1&app_version=6.2&b=2" gives "6.2"; without a following '&' the rest of the
     * string is returned, and null comes back when the string is empty or lacks the key.
     */
    private String extractAppVersion(EventReportable log) {
        String logStr = log.getEventString();
        if (TextUtils.isEmpty(logStr)) {
            return null;
        }
        int startIndex = logStr.indexOf("app_version=");
        if (startIndex == -1) {
            return null;
        }
        startIndex += SafeCollections.length("app_version=");
        int endIndex = logStr.indexOf('&', startIndex);
        if (endIndex == -1) {
            return SafeIndexUtils.safeSubstring(logStr, startIndex);
        } else {
            return SafeIndexUtils.safeSubstringRange(logStr, startIndex, endIndex);
        }
    }

}
