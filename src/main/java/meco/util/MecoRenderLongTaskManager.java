/*
 * Passes render long-task events to registered observers and reports each event through ReportMgr.
 * A process-wide singleton holds a synchronized observer list and the last visible URL set by
 * callers. onRenderLongTask notifies observers synchronously on the calling thread, then posts the
 * report to the core helper's delegate, where URLs lose their query strings before sending.
 */
package meco.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meco.core.MecoCoreManager;
import meco.logger.MLog;
import meco.statistic.ReportMgr;

public class MecoRenderLongTaskManager {

    private static final String TAG = "Meco.MecoRenderLongTaskManager";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile MecoRenderLongTaskManager instance;

    /**
     * Synchronized so add and remove can come from any thread; iteration works on a copy rather
     * than holding the list's lock.
     */
    private final List<RenderLongTaskObserver> observerList = Collections.synchronizedList(new ArrayList<RenderLongTaskObserver>());

    /**
     * The posted report reads this field when it runs, so it carries the value current at that
     * moment, not the value when the event arrived.
     */
    private String lastVisibleUrl;

    private MecoRenderLongTaskManager() {

    }

    public static MecoRenderLongTaskManager getInstance() {
        if (instance == null) {
            synchronized (MecoRenderLongTaskManager.class) {
                if (instance == null) {
                    instance = new MecoRenderLongTaskManager();
                }
            }
        }
        return instance;
    }

    public void onRenderLongTask(String task, String pageUrl, String resourceUrl, long threshold, long startTime, long endTime, boolean taskWasBlockedOrLowPriority) {
        MLog.i(TAG, "onRenderLongTask, task: %s, pageUrl: %s, resourceUrl: %s, threshold: %d, startTime: %d, endTime: %d, taskWasBlockedOrLowPriority: %b",
                task,
                pageUrl,
                resourceUrl,
                threshold,
                startTime,
                endTime,
                taskWasBlockedOrLowPriority);
        // Iterating a snapshot lets an observer add or remove observers during its callback
        // without a ConcurrentModificationException.
        for (RenderLongTaskObserver observer : new ArrayList<>(observerList)) {
            if (observer != null) {
                observer.onRenderLongTask(task, pageUrl, resourceUrl, threshold, startTime, endTime, taskWasBlockedOrLowPriority);
            }
        }
        // Expects the core helper and its delegate to be set already; a null here throws after the
        // observers have been notified.
        MecoCoreManager.getInstance().getHelper().getDelegate().post(new Runnable() {
            @Override
            public void run() {
                // 页面url和最后可见的url均为空时不做上报
                if (TextUtils.isEmpty(pageUrl) && TextUtils.isEmpty(lastVisibleUrl)) {
                    return;
                }
                Map<String, String> dimensions = new HashMap<>();
                // 最后可见的url
                dimensions.put("last_visible_url", getUrlWithoutQuery(lastVisibleUrl));
                // 页面url
                dimensions.put("page_url", getUrlWithoutQuery(pageUrl));
                // 资源url
                dimensions.put("resource_url", getUrlWithoutQuery(resourceUrl));
                // 任务是否被阻塞或低优先级
                dimensions.put("task_was_blocked_or_low_priority", String.valueOf(taskWasBlockedOrLowPriority));

                Map<String, String> errorDimensions = new HashMap<>();
                // 渲染任务
                errorDimensions.put("task", task);

                Map<String, Long> values = new HashMap<>();
                // 任务耗时阈值
                values.put("threshold", threshold);
                // 任务耗时
                values.put("task_time", endTime - startTime);
                ReportMgr.getInstance().getReporter()
                        .reportPMM(90984, dimensions, errorDimensions, values);
            }
        }, 0L);

    }

    public void setLastVisibleUrl(String lastVisibleUrl) {
        this.lastVisibleUrl = lastVisibleUrl;
    }

    public void addObserver(RenderLongTaskObserver listener) {
        if (listener != null) {
            observerList.add(listener);
        }
    }

    public void removeObserver(RenderLongTaskObserver listener) {
        if (listener != null) {
            observerList.remove(listener);
        }
    }

    /**
     * Cuts at the first "?", so "a/b?x=1" becomes "a/b"; null or empty input gives "".
     */
    private String getUrlWithoutQuery(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
    }

}
