/*
 * Measures how long fragment pages take to reach each loading stage and reports the results.
 * onFragmentCreated opens a PageRecord keyed by the page's identity hash and stores its start
 * time. The on_create, page_display, start_request, end_request and end_render_without_image hooks
 * then store the time elapsed since that start. reportPage snapshots the record and submits it on
 * a thread pool. All state lives in one ConcurrentHashMap held by a lazily created singleton, and
 * removeFragmentRecord drops a page's entry.
 */
package com.valdanor.foundation.apm.page_time;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.apm.util.ApmPageUtils;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PageTimeRecorderManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PageTimeRecorderManager instance;

    /**
     * Only onFragmentCreated adds records; every stage, tag and report method returns early for a
     * page that has none.
     */
    private ConcurrentHashMap<Integer, PageRecord> pageRecords = new ConcurrentHashMap<>();

    private PageTimeRecorderManager() {
    }

    public static PageTimeRecorderManager getInstance() {
        if (instance == null) {
            synchronized (PageTimeRecorderManager.class) {
                if (instance == null) {
                    instance = new PageTimeRecorderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the elapsedRealtime clock, so the createdTime given to onFragmentCreated must come from
     * the same clock for the stored differences to be durations.
     */
    void markStage(int pageId, String stage) {
        recordStage(pageId, stage, SystemClock.elapsedRealtime());
    }

    void recordStage(int pageId, String stage, long record) {
        PageRecord pageTimeRecord = SafeCollections.get(getPageRecords(), pageId);
        if (pageTimeRecord == null) {
            return;
        }
        // Only the first value of a stage is kept, and a record without a positive start time
        // stores nothing. For example, startTime 10000 and a mark at 10350 store 350f, and a later
        // mark of the same stage is ignored.
        if (!TextUtils.isEmpty(stage) && !pageTimeRecord.hasFloat(stage)) {
            // 需要有开始打点
            if (pageTimeRecord.startTime > 0) {
                pageTimeRecord.putFloat(stage, (float) (record - pageTimeRecord.startTime));
            }
        }
    }


    void recordTag(int pageId, String tag, String value) {
        PageRecord pageTimeRecord = SafeCollections.get(getPageRecords(), pageId);
        if (pageTimeRecord == null) {
            return;
        }
        // As with stages, the first value written for a tag wins, and a null value writes nothing.
        if (!TextUtils.isEmpty(tag) && !pageTimeRecord.hasTag(tag)) {
            if (value != null) {
                pageTimeRecord.putTag(tag, value);
            }
        }
    }

    /**
     * Returns true only when end_render_without_image is present and at most 5000 ms; for example,
     * 800 passes and 5200 is rejected. Any exception also returns false.
     */
    private boolean isRenderFastEnough(ConcurrentHashMap<String, Float> floatsCopies) {
        try {
            // 确认页面指标数据均已收集，检查打点值是否异常
            if (floatsCopies == null || SafeCollections.get(floatsCopies, "end_render_without_image") == null) {
                return false;
            }
            float renderTime = SafeCollections.get(floatsCopies, "end_render_without_image");
            // 过滤掉页面渲染时间大于5s的数据
            if (renderTime > 5000) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public ConcurrentHashMap<Integer, PageRecord> getPageRecords() {
        if (pageRecords == null) {
            pageRecords = new ConcurrentHashMap<>();
        }
        return pageRecords;
    }

    /**
     * Starts a record only for BaseFragment pages with page timing enabled and a positive
     * createdTime; a new record replaces any earlier one under the same id.
     */
    public void onFragmentCreated(Fragment fragment, long createdTime) {
        try {
            if (!(fragment instanceof BaseFragment)) {
                return;
            }
            if (!ApmPageUtils.isReportable(fragment)) {
                return;
            }
            if (createdTime > 0) {
                // Keyed by SafeCollections.identityHash, as the stage methods look records up.
                int pageId = SafeCollections.identityHash(fragment);
                PageRecord record = new PageRecord();
                record.pageId = pageId;
                record.startTime = createdTime;
                getPageRecords().put(pageId, record);
                // 收集 fragment name
                String fragmentName = ApmPageUtils.getPageName(fragment);
                // getPageName returns an empty string for pages that are not NameHolders, and then
                // no custom_page_name tag is written.
                if (!TextUtils.isEmpty(fragmentName)) {
                    PLog.i("PageTimeRecorderManager", "--performance--, onActivityCreated add fragmentName: " + fragmentName + ", pageId: " + pageId);
                    recordTag(pageId, "custom_page_name", fragmentName);
                }
            }
        } catch (Exception e) {
            PLog.e("PageTimeRecorderManager", Log.getStackTraceString(e));
        }
    }

    public void removeFragmentRecord(Object page) {
        try {
            // Records are removed whether or not reporting is enabled.
            if (page == null) {
                return;
            }
            int pageId = SafeCollections.identityHash(page);

            PageRecord pageRecord = SafeCollections.get(getPageRecords(), pageId);
            if (pageRecord == null) {
                return;
            }
            PLog.i("PageTimeRecorderManager", "--performance--, removeFragmentTimeRecord, pageId: " + pageId);
            // Reporting does not remove a record, so entries leave the map only here.
            getPageRecords().remove(pageId);
        } catch (Exception e) {
            PLog.e("PageTimeRecorderManager", Log.getStackTraceString(e));
        }
    }

    public void onPageCreate(Object page) {
        // Like the other hooks, this does nothing when the A/B switch read by isApmReportEnabled
        // is off.
        if (!ApmPageUtils.isApmReportEnabled() || page == null) {
            return;
        }
        markStage(SafeCollections.identityHash(page), "on_create");
    }


    public void onPageDisplay(Object page, View view) {
        if (!ApmPageUtils.isApmReportEnabled() || page == null) {
            return;
        }
        int pageId = SafeCollections.identityHash(page);
        if (view == null) {
            return;
        }
        try {
            // The pageId is taken now, but page_display is marked only when the posted runnable
            // runs on the view's queue, so the stored time includes that wait.
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        markStage(pageId, "page_display");
                    } catch (Exception ignore) {

                    }
                }
            });
        } catch (Exception ignore) {

        }
    }

    public void onRequestStart(Object page) {
        if (!ApmPageUtils.isApmReportEnabled() || page == null) {
            return;
        }
        int pageId = SafeCollections.identityHash(page);
        if (pageId == -1) {
            return;
        }
        markStage(pageId, "start_request");
    }

    public void onRequestEnd(Object page) {
        if (!ApmPageUtils.isApmReportEnabled() || page == null) {
            return;
        }
        int pageId = SafeCollections.identityHash(page);
        if (pageId == -1) {
            return;
        }
        markStage(pageId, "end_request");
    }

    public void observeDrawEnd(Object page, View view) {
        // 注册监听器
        if (!ApmPageUtils.isApmReportEnabled() || page == null) {
            return;
        }
        if (view == null) {
            return;
        }
        int pageId = SafeCollections.identityHash(page);
        PageRecord record = SafeCollections.get(getInstance().getPageRecords(), pageId);
        if (record == null) {
            return;
        }
        // drawEndObserved is set only inside the callback, so repeated calls before the first draw
        // each add a listener; the callback's own check still lets only the first one mark
        // end_render_without_image.
        if (record.drawEndObserved) {
            PLog.d("PageTimeRecorderManager", "--performance--, hasObserveDrawEnd pageId: " + pageId);
            return;
        }
        try {
            // A listener is added only if the view's context is a FragmentActivity; otherwise this
            // stage is never recorded, and isRenderFastEnough later blocks the report.
            PageTimeDrawUtils.addDrawEndListener(view, new PageTimeDrawUtils.DrawEndCallback() {
                @Override
                public void onDrawEnd() {
                    // 处理绘制结束事件
                    if (record != null && !record.drawEndObserved) {
                        record.drawEndObserved = true;
                        markStage(pageId, "end_render_without_image");
                    }
                }
            });
        } catch (Exception e) {
            PLog.e("PageTimeRecorderManager", "--performance--, " + Log.getStackTraceString(e));
        }
    }

    public void reportPage(Object page) {
        if (!ApmPageUtils.isApmReportEnabled() || page == null) {
            return;
        }
        int pageId = SafeCollections.identityHash(page);
        PageRecord pageTimeRecord = SafeCollections.get(getPageRecords(), pageId);
        if (pageTimeRecord == null) {
            return;
        }
        // The flag is set before submitting, so a record is submitted at most once even if
        // reportPage is called again.
        if (pageTimeRecord.reported) {
            PLog.e("--performance--", "has report, pageId: " + pageId);
            return;
        }
        pageTimeRecord.reported = true;
        submitReport(pageId);
    }

    public void submitReport(int pageId) {
        PageRecord pageTimeRecord = SafeCollections.get(getPageRecords(), pageId);
        if (pageTimeRecord == null) {
            return;
        }
        // The maps are copied on the caller's thread, so stage or tag writes made afterwards do
        // not change what the background task sends.
        ConcurrentHashMap<String, String> tagsReportMap = new ConcurrentHashMap<>(pageTimeRecord.getTags());
        ConcurrentHashMap<String, Float> floatReportMap = new ConcurrentHashMap<>(pageTimeRecord.getFloats());

        // Runs on the thread pool under ThreadBiz.Router, logs the snapshot and drops it unless
        // the render time passes isRenderFastEnough; otherwise it reports the tags and floats.
        ThreadPool.getInstance().computeTask(ThreadBiz.Router, "page_time_submit", new Runnable() {
            @Override
            public void run() {
                PLog.i("PageTimeRecorderManager", "--performance--, pageId: " + pageId + ", floatReportMap: " + floatReportMap + ", tagsReportMap: " + tagsReportMap);
                // 渲染耗时缺失或异常时不上报
                if (!isRenderFastEnough(floatReportMap)) {
                    return;
                }
                PmmReportUtil.reportFullEvent(91769, tagsReportMap, new HashMap<>(), null, floatReportMap);
            }
        });
    }
}
