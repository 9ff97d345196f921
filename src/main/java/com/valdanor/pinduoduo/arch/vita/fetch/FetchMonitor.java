/*
 * Wraps the listener of a fetch request to log the start and end of each component's fetch. When
 * an A/B flag is on, it also reports components still unfinished after a time limit. monitor swaps
 * itself in as the request's listener, so it has to run before the fetch calls back. Each end
 * event goes to the original listener first and is then recorded. Timeout events are posted on a
 * shared handler under a per-component token and removed when that component's end arrives.
 */
package com.valdanor.pinduoduo.arch.vita.fetch;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FetchMonitor implements IFetcherListener {
  private static final String TAG = "Vita.FetchMonitor";
  private static final String CONFIG_KEY_OVER_TIME_LIMIT = "component.fetch_over_time_limit";
  /**
   * Ten minutes, used when the config value is empty and passed to NumberParser as its fallback.
   */
  private static final long DEFAULT_OVER_TIME_LIMIT_MS = 10 * 60 * 1000L;
  private static final PddHandler handler = HandlerBuilder.shareHandler(ThreadBiz.BS);

  /**
   * Read once per monitor, so a flag change affects only requests monitored afterwards.
   */
  private final boolean overTimeMonitorEnabled = AbTestManager
      .getBoolean("ab_key_vita_enable_fetch_over_time_monitor_72300", false);

  final private List<String> compIds;
  final private IFetcherListener delegate;
  final private long timeLimitMs;

  /**
   * Keyed by component id; its size against compIds gives the logged progress, for example 2/5
   * after two of five components end.
   */
  private final Map<String, FetchEndInfo> fetchEndInfos = new ConcurrentHashMap<>();

  private FetchMonitor(FetchRequestInfo requestInfo) {
    // Copies the ids, so later changes to the request's list don't alter what is logged or
    // scheduled.
    compIds = new ArrayList<>(requestInfo.getCompIds());
    delegate = requestInfo.listener;
    String configValue = VitaContext.getConfigCenter()
        .getConfiguration(CONFIG_KEY_OVER_TIME_LIMIT, null);
    if (!TextUtils.isEmpty(configValue)) {
      timeLimitMs = NumberParser.parseLong(configValue, DEFAULT_OVER_TIME_LIMIT_MS);
    } else {
      timeLimitMs = DEFAULT_OVER_TIME_LIMIT_MS;
    }
  }

  public static void monitor(FetchRequestInfo requestInfo) {
    // A listener that is already a FetchMonitor is kept, so a second call neither nests monitors
    // nor schedules the timers twice.
    if (!(requestInfo.listener instanceof FetchMonitor)) {
      FetchMonitor fetchMonitor = new FetchMonitor(requestInfo);
      requestInfo.listener = fetchMonitor;
      fetchMonitor.startMonitoring();
    } else {
      Logger2.warn(TAG, "the fetch request has been already monitored");
    }
  }

  /**
   * Only forwards: progress and timer cancellation come from the FetchEndInfo overload.
   */
  @Override
  public void onFetchEnd(String compId, UpdateResult result, String errMsg) {
    final IFetcherListener delegate = this.delegate;
    if (delegate != null) {
      delegate.onFetchEnd(compId, result, errMsg);
    }
  }

  @Override
  public void onFetchEnd(FetchEndInfo endInfo) {
    final IFetcherListener delegate = this.delegate;
    if (delegate != null) {
      delegate.onFetchEnd(endInfo);
    }
    recordFetchEnd(endInfo);
  }

  private void startMonitoring() {
    Iterator iterator = SafeCollections.iterator(compIds);
    while (iterator.hasNext()) {
      String compId = (String) iterator.next();
      Logger2.info(TAG, "[%s] start fetch, comp: %s", SafeCollections.hashCode(this), compId);
    }

    if (!overTimeMonitorEnabled) {
      return;
    }
    Iterator overTimeIterator = SafeCollections.iterator(compIds);
    while (overTimeIterator.hasNext()) {
      scheduleOverTimeEvent((String) overTimeIterator.next());
    }
  }

  /**
   * Cancels the timer even on a repeated end. A repeat only logs a warning and keeps the first
   * recorded info.
   */
  private void recordFetchEnd(FetchEndInfo endInfo) {
    if (overTimeMonitorEnabled) {
      cancelOverTimeEvent(endInfo.compId);
    }

    if (fetchEndInfos.containsKey(endInfo.compId)) {
      Logger2.warn(TAG, "[%s] finish fetch comp: %s more than once, fetchEndInfo: %s",
          SafeCollections.hashCode(this), endInfo.compId, endInfo);
    } else {
      SafeCollections.put(fetchEndInfos, endInfo.compId, endInfo);
      Logger2.info(TAG, "[%s] finish fetch comp: %s, fetch request progress: %s, fetchEndInfo: %s",
          SafeCollections.hashCode(this), endInfo.compId,
          SafeCollections.size(fetchEndInfos) + "/" + SafeCollections.size(compIds), endInfo);
    }
  }

  private void scheduleOverTimeEvent(final String compId) {
    final String token = makeToken(compId);
    Logger2.info(TAG, "readyReportOverTimeEvent compId:%s, token:%s", compId, token);
    // Fires timeLimitMs later on the uptime clock, which doesn't advance in deep sleep; nothing is
    // reported while the app is in the background.
    handler.postAtTime("VitaFetchMonitor#monitorFetchStart", new Runnable() {
      @Override
      public void run() {
        if (!VitaContext.getVitaProvider().provideForeground().isForeground()) {
          return;
        }
        VitaContext.getErrorTracker().track(compId, 49,
            "fetch over time limit " + timeLimitMs);
        Logger2.info(TAG, "readyReportOverTimeEvent timeout with compId:%s", compId);
      }
    }, token, SystemClock.uptimeMillis() + timeLimitMs);
  }

  private void cancelOverTimeEvent(final String compId) {
    final String token = makeToken(compId);
    Logger2.info(TAG, "cancelReportOverTimeEvent compId:%s, token:%s", compId, token);
    handler.removeCallbacksAndMessages(token);
  }

  // Interned so that posting and removing use the same token instance.
  private String makeToken(String compId) {
    // Joining the id with this monitor's hash code gives two monitors fetching the same component
    // separate timers.
    return (compId + SafeCollections.hashCode(this)).intern();
  }
}
