/*
 * Routes tracked events into per-url, per-priority DomainReporter queues. Construction, on the
 * first getInstance, initializes the core executor, loads stored pending events and prepares
 * delegates off the caller's thread. send validates an event on the background executor, resolves
 * its url, merges common params and saves non-secure events. enqueueEvent then turns the event
 * into an EventReport with an optional signature and either transfers it or adds it to the
 * reporter for its url and priority. sendWithPriority skips the validation and saving.
 */
package com.valdanor.pinduoduo.event.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.pinduoduo.event.config.ConfigManager;
import com.valdanor.pinduoduo.event.delegate.EventDelegateFacade;
import com.valdanor.pinduoduo.event.domain.DomainReporter;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.entity.EventReport;
import com.valdanor.pinduoduo.event.error.EventErrorReporter;
import com.valdanor.pinduoduo.event.executor.EventExecutor;
import com.valdanor.pinduoduo.event.gate.EventSwitch;
import com.valdanor.pinduoduo.event.store.EventStorage;
import com.valdanor.pinduoduo.event.log.EventLogger;
import com.valdanor.pinduoduo.event.storage.EventDatabase;
import com.valdanor.pinduoduo.event.db.ExecutorInitializer;
import com.valdanor.pinduoduo.event.util.EventPayloadBuilder;
import com.valdanor.pinduoduo.event.util.TimeUtil;
import com.valdanor.pinduoduo.event.util.UrlUtil;
import com.valdanor.pinduoduo.event.receiver.EventTransferReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 事件中心
 */
public class EventCenter {

    /**
     * Keyed by url + ":" + priority; entries are created on demand and never removed here.
     */
    private Map<String, DomainReporter> domains;

    public static EventCenter getInstance() {
        return CenterHolder.instance;
    }

    private static class CenterHolder {
        private static final EventCenter instance = new EventCenter();
    }

    private EventCenter() {
        domains = new HashMap<>();
        ExecutorInitializer.init(EventExecutor.getCoreExecutor(), true);
        EventExecutor.getCoreExecutor().post("Event.load", this::dispatchLocalEvents);
        EventExecutor.getBackgroundExecutor().post("Event.prepare", EventCenter::initDelegates);
    }

    private void dispatchLocalEvents() {
        // Reads url/priority pairs from the database on the core executor, then creates their
        // reporters on the background executor, where sends also run.
        Set<Pair<String, Integer>> urlPriority = EventDatabase.loadPendingEvents();
        if (urlPriority == null) {
            return;
        }
        EventLogger.info("Event.EventCenter", "dispatchLocalData " + urlPriority);
        EventExecutor.getBackgroundExecutor().post("Event.create", () -> dispatchStoredEvents(urlPriority));
    }

    private void dispatchStoredEvents(Set<Pair<String, Integer>> urlPriority) {
        for (Pair<String, Integer> pair : urlPriority) {
            // Only creates or finds the reporter for each pair; the reporter is not used further
            // here.
            getDomain(pair.first, NullUnboxGuard.unboxInteger(pair.second));
        }
    }

    private static void initDelegates() {
        EventDelegateFacade.prepareEnvironment();
    }

    public void send(String url, Event event) {
        EventExecutor.getBackgroundExecutor().post("Event.send", () -> {
            routeEvent(url, event);
        });
    }

    private void routeEvent(String url, Event event) {
        dispatchEvent(url, event);
    }

    public void sendWithPriority(String url, int priority, Event event) {
        EventExecutor.getBackgroundExecutor().post("Event.send", () -> {
            sendInternal(url, event, priority);
        });
    }

    private void sendInternal(String url, Event event, int priority) {
        EventDelegateFacade.getRewriteUrl(url, event);
        // Goes straight to enqueueEvent with the caller's url and priority: no empty-data check,
        // url lookup, normalization, common params or local save.
        enqueueEvent(url, priority, event);
    }

    private void dispatchEvent(String url, Event event) {
        // An event with no data is reported and dropped before any url work.
        if (event == null || event.getEventData() == null || event.getEventData().isEmpty()) {
            EventLogger.warn("Event.EventCenter", "eventData is empty");
            EventErrorReporter.report(102, null);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            // Only when the caller gave no url does the delegate pick one from the event.
            url = EventDelegateFacade.getUrl(event);
        }
        if (TextUtils.isEmpty(url)) {
            EventLogger.warn("Event.EventCenter", "no matching url for event %s", event);
            EventErrorReporter.report(101, event.getEventData());
            return;
        }
        // Rewriting sees the normalized url, and the rewritten url is what priority, common params
        // and the domain key all use.
        url = UrlUtil.normalize(url);
        url = EventDelegateFacade.getRewriteUrl(url, event);
        int priority = EventDelegateFacade.getPriority(url, event);
        Map<String, String> commonParams = EventDelegateFacade.getCommonParams(url, event);
        if (commonParams != null && !commonParams.isEmpty()) {
            // Common params are merged into the event's own data map, overwriting same-named keys,
            // so they appear both in the payload and in the stored copy.
            event.getEventData().putAll(commonParams);
        } else {
            EventLogger.warn("Event.EventCenter", "commonParams is empty");
        }
        Map<String, String> eventData = event.getEventData();
        String op = SafeCollections.get(eventData, "op");
        String logId = SafeCollections.get(eventData, "log_id");
        String appVersion = SafeCollections.get(eventData, "app_version");
        String time = SafeCollections.get(eventData, "time");
        String pageSN = SafeCollections.get(eventData, "page_sn");
        String pageELSN = SafeCollections.get(eventData, "page_el_sn");
        String subOp = SafeCollections.get(eventData, "sub_op");
        String referPageSN = SafeCollections.get(eventData, "refer_page_sn");
        String ckSeq = SafeCollections.get(eventData, "_ck_seq");
        String ckSequ = SafeCollections.get(eventData, "_ck_sequ");
        EventLogger.info("Event.EventCenter", "dispatch logId=%s op=%s subOp=%s pageSn=%s pageELSN=%s referPageSN=%s appVersion=%s time=%s url=%s priority=%d ckSeq=%s ckSequ=%s", logId, op, subOp, pageSN, pageELSN, referPageSN, appVersion, time, url, priority, ckSeq, ckSequ);
        EventDelegateFacade.willPublishEvent(url, priority, event);
        if (!event.isSecure()) {
            // Saving happens before enqueueing, so a non-secure event is stored even if it is then
            // transferred.
            EventStorage.getInstance().save(event);
        }
        enqueueEvent(url, priority, event);
    }

    private void enqueueEvent(String url, int priority, Event event) {
        Map<String, String> eventData = event.getEventData();
        String eventPayload = EventPayloadBuilder.build(eventData);
        // The signature is computed over the payload built from the event data, then appended
        // after "&"; a null or empty signature map leaves the payload unchanged.
        if (ConfigManager.getInstance().getGeneralConfig().isSignatureEnabled()) {
            Map<String, String> signatureMap = EventDelegateFacade.getSignature(SafeCollections.get(eventData, "app_version"), SafeCollections.get(eventData, "time"), eventPayload);
            if (signatureMap != null && !signatureMap.isEmpty()) {
                eventPayload += "&" + EventPayloadBuilder.buildQuery(signatureMap);
            }
        }
        int importance = EventDelegateFacade.getImportanceOfEvent(event);
        // The time param is parsed with 0L passed as the default.
        EventReport log = new EventReport(SafeCollections.get(eventData, "log_id"), url, priority, eventPayload, TimeUtil.parseTime(SafeCollections.get(eventData, "time"), 0L), importance);
        // Transfer happens only when the global switch is off, this url is switched on and the
        // current process name is allowed. With the default proxy switch, isEnabledFor returns
        // false, so this branch is skipped.
        if (!EventSwitch.isEnabled() && EventSwitch.isEnabledFor(url)) {
            Context context = EventTracker.getInstance().getContext();
            if (EventSwitch.isAllowed(SafeCollections.getProcessName(context))) {
                EventTransferReceiver.transfer(context, url, priority, event);
                // Returning here keeps a transferred event out of the local reporters.
                return;
            }
        }
        // A null url, which the sendWithPriority path can pass, adds nothing to any reporter.
        if (url != null) {
            DomainReporter domain = getDomain(url, priority);
            domain.addLog(log);
        }
    }

    private DomainReporter getDomain(String url, int priority) {
        // Example: url "host/path" with priority 2 uses key "host/path:2"; the same url at
        // priority 0 gets a separate reporter.
        String key = url + ":" + priority;
        DomainReporter reporter = SafeCollections.get(domains, key);
        if (reporter != null) {
            return reporter;
        }
        EventLogger.info("Event.EventCenter", "create domain for %s:%d", url, priority);
        reporter = new DomainReporter(url, priority);
        SafeCollections.put(domains, key, reporter);
        return reporter;
    }
}
