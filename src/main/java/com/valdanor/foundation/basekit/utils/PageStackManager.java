/*
 * Tracks activities through lifecycle callbacks in two parallel lists: soft references to each
 * activity, and a PageStackItem holding its resolved page URL and a hashed page id. A create
 * appends to both lists, increments the creation counter, notifies the optional listener, forwards
 * to the optional delegate callbacks and schedules a report of the top two pages. A destroy
 * removes the activity's first matching entry from both lists. Queries search the page list by
 * page id or read the top activity. Both lists are CopyOnWriteArrayList, so iteration sees a
 * stable snapshot while callbacks change them.
 */
package com.valdanor.foundation.basekit.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.entity.ForwardProps;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.foundation.basekit.entity.PageStackItem;
import com.valdanor.pinduoduo.activity_lifecycle.ActivityCallbackBase;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.secure.hash.HashUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PageStackManager extends ActivityCallbackBase {
    /**
     * 页面信息列表
     */
    private volatile List<PageStackItem> pageStack = new CopyOnWriteArrayList<>();
    /**
     * Activity列表
     */
    private volatile List<SoftReference<Activity>> activityRefs;
    /**
     * 实例对象
     */
    private static volatile PageStackManager instance;
    /**
     * Activity onCreated 计数
     */
    private int createdCount = 0;
    /**
     * Activity onStarted 计数
     */
    private int startedCount = 0;

    /**
     * Optional observer that is told about stack size changes on each create and destroy; nothing
     * is called when it is null.
     */
    private PageStackListener listener;
    /**
     * Optional delegate that receives each lifecycle callback after this class has done its own
     * bookkeeping.
     */
    private Application.ActivityLifecycleCallbacks callbacks;


    /**
     * Double-checked locking on the class object. The volatile instance field makes the fully
     * built object visible to other threads.
     */
    public static PageStackManager getInstance() {
        if (instance == null) {
            synchronized (PageStackManager.class) {
                if (instance == null) {
                    instance = new PageStackManager();
                }
            }
        }
        return instance;
    }

    /**
     * Scans from the bottom of the stack and returns the first item whose page_id equals pageId,
     * or null. A null pageId matches only items whose page_id is also null, because
     * TextUtils.equals treats two nulls as equal.
     */
    public PageStackItem findItemByPageId(String pageId) {
        Iterator iterator = SafeUtils.iterator(getPageStack());
        while (iterator.hasNext()) {
            PageStackItem item = (PageStackItem) iterator.next();
            if (item != null && item.pageInfo != null && TextUtils.equals(pageId, item.pageInfo.page_id)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Walks down from the top of the stack, collecting the activity references of the items above
     * the page with pageId, nearest first. For a stack A, B, C and the id of A, it returns [C, B].
     * If that page is on top, it returns an empty list.
     */
    public List<SoftReference<Activity>> getActivitiesAbovePage(String pageId) {
        List<SoftReference<Activity>> activities = new ArrayList<>();
        List<PageStackItem> pageList = getPageStack();
        for (int i = SafeUtils.size(pageList) - 1; i >= 0; i--) {
            PageStackItem item = SafeUtils.get(pageList, i);
            if (item != null) {
                if (item.pageInfo != null && TextUtils.equals(pageId, item.pageInfo.page_id)) {
                    return activities;
                } else if (item.activity != null) {
                    activities.add(item.activity);
                }
            }
        }

        // A pageId that is not on the stack yields null rather than an empty list, so callers must
        // tell the two cases apart.
        return null;
    }

    /**
     * The item is added before the listener runs, so getActivityCount already includes the new
     * activity. The report runs last, so the new page is on top when it is read.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addToPageStack(activity, savedInstanceState);
        createdCount ++;
        if (listener != null) {
            listener.onStackCountChanged(getActivityCount(), getCreatedCount());
            listener.onActivityAdded(activity, getActivityCount(), getCreatedCount());
        }
        if (callbacks != null) {
            callbacks.onActivityCreated(activity, savedInstanceState);
        }

        reportPageInfo();
    }

    /**
     * Runs only when the AB flag is on, and the flag defaults to true. It collects the URL and
     * class name of the top page and the page below it, plus refer params when the top activity is
     * one of the three entry activities named in the check. It then hands these values to
     * PageStatsUtil on the Tool pool after a delay.
     */
    private void reportPageInfo() {
        if (AbTestManager.getBoolean("ab_report_page_info_15202", true)) {
            try {
                List<PageStackItem> pageList = getPageStack();
                String curUrl = "";
                String curName = "";
                Map curParams = null;
                // An empty stack leaves the current values as empty strings with null params. A
                // stack of one item leaves the previous values empty.
                if (pageList.size() > 0) {
                    PageStackItem item = pageList.get(pageList.size() - 1);
                    if (item != null && item.pageInfo != null) {
                        curUrl = item.pageInfo.page_url;
                        if (item.activity != null) {
                            Activity activity = item.activity.get();
                            // The soft reference may already be cleared. In that case the name
                            // stays empty, but the URL is still reported.
                            if (activity != null && activity.getClass() != null) {
                                curName = activity.getClass().getSimpleName();
                                if (TextUtils.equals(curName, "MainActivity") || TextUtils.equals(curName, "SplashActivity")
                                        || TextUtils.equals(curName, "JumpProcessPageActivity")) {
                                    curParams = PageStatsUtil.getReferParams(activity);
                                }
                            }
                        }
                    }
                }

                String prevUrl = "";
                String prevName = "";
                if (pageList.size() > 1) {
                    PageStackItem item = pageList.get(pageList.size() - 2);
                    if (item != null && item.pageInfo != null) {
                        prevUrl = item.pageInfo.page_url;
                        if (item.activity != null) {
                            Activity activity = item.activity.get();
                            if (activity != null && activity.getClass() != null) {
                                prevName = activity.getClass().getSimpleName();
                            }
                        }
                    }
                }

                // The values are copied into final locals because the anonymous Runnable can only
                // capture effectively final variables.
                final String finalCurUrl = curUrl;
                final String finalPrevUrl = prevUrl;
                final String finalCurName = curName;
                final String finalPrevName = prevName;
                final Map finalCurParams = curParams;
                ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "", new Runnable() {
                    @Override
                    public void run() {
                        PageStatsUtil.reportPageStats(finalCurUrl, finalPrevUrl, finalCurName, finalPrevName, finalCurParams);
                    }
                }, 3000);
            } catch (Exception e) {
                // Any exception while reading the stack is logged and the report is skipped, so
                // the exception never leaves the lifecycle callback.
                PLog.e("DeliverActivityManager", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * startedCount goes up here and down in onActivityStopped, so it holds the number of
     * activities that are started but not yet stopped.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        startedCount ++;
        if (callbacks != null) {
            callbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (callbacks != null) {
            callbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (callbacks != null) {
            callbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount --;
        if (callbacks != null) {
            callbacks.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (callbacks != null) {
            callbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    /**
     * Removal happens before the listener and the delegate run, so both already see the reduced
     * activity count.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        removeFromStacks(activity);
        if (listener != null) {
            listener.onStackCountChanged(getActivityCount(), getCreatedCount());
            listener.onActivityRemoved(activity, getActivityCount(), getCreatedCount());
        }
        if (callbacks != null) {
            callbacks.onActivityDestroyed(activity);
        }
    }

    /**
     * 获取页面刻录列表
     *
     * @return 返回页面刻录列表
     */
    public List<PageStackItem> getPageStack() {
        // Re-creates the list if it is null, using the same double-checked pattern as getInstance.
        if (pageStack == null) {
            synchronized (PageStackManager.class) {
                if (pageStack == null) {
                    pageStack = new CopyOnWriteArrayList<>();
                }
            }
        }
        return pageStack;
    }

    /**
     * Picks the URL in priority order: first the intent's "url" extra, then the URL of the
     * ForwardProps stored under "props" in the saved bundle. Returns null when neither gives a
     * non-empty value.
     */
    private String resolvePageUrl(Activity activity, Bundle bundle) {
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String url = intent.getStringExtra("url");
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
            }
        }
        if (bundle == null) {
            Logger.i("DeliverActivityManager", "add2PageStack bundle is null");
            return null;
        }

        final ForwardProps forwardProps = (ForwardProps) bundle.getSerializable("props");
        if (forwardProps == null) {
            Logger.i("DeliverActivityManager", "add2PageStack props is null");
            return null;
        }

        final String pageUrl = forwardProps.getUrl();
        if (TextUtils.isEmpty(pageUrl)) {
            Logger.i("DeliverActivityManager", "add2PageStack url is null");
            return null;
        }
        return pageUrl;
    }

    /**
     * 页面PageInfo对象添加入刻录列表
     *
     * @param activity          传入Activity对象
     * @param savedInstanceState 传入保存的数据
     */
    private void addToPageStack(Activity activity, Bundle savedInstanceState) {
        // The activity is recorded here in activityRefs and below in pageStack; removeFromStacks
        // takes it out of both.
        getActivityRefs().add(new SoftReference<>(activity));

        final PageStackItem item = new PageStackItem();
        PageStackItem.PageInfo pageInfo = new PageStackItem.PageInfo();

        String pageUrl = resolvePageUrl(activity, savedInstanceState);
        // When no URL can be resolved, the activity's local class name is used as the page URL.
        if (pageUrl == null) {
            pageUrl = activity.getLocalClassName();
        }
        pageInfo.page_url = pageUrl;
        // The current time is appended before hashing, so two pages with the same URL that are
        // created at different times are hashed from different strings.
        pageInfo.page_id = HashUtils.hash(pageUrl + TimeStamp.getRealLocalTimeV2());
        item.activity = new SoftReference<>(activity);
        item.pageInfo = pageInfo;
        Logger.i("DeliverActivityManager", "add2PageStack url:" + item.pageInfo.page_url + ", pageId:" + item.pageInfo.page_id + ", activity:" + item.activity);
        getPageStack().add(item);
    }

    /**
     * Iterates over snapshots of both lists and removes only the first entry whose referent is
     * this exact activity, compared by identity.
     */
    private void removeFromStacks(Activity activity) {
        Iterator refIterator = SafeUtils.iterator(copyActivityRefs());
        while (refIterator.hasNext()) {
            SoftReference ref = (SoftReference) refIterator.next();
            if (ref.get() == activity) {
                getActivityRefs().remove(ref);
                break;
            }
        }

        Iterator itemIterator = SafeUtils.iterator(copyPageStack());
        while (itemIterator.hasNext()) {
            PageStackItem item = (PageStackItem) itemIterator.next();
            if (item != null && item.activity != null && item.activity.get() == activity) {
                getPageStack().remove(item);
                break;
            }
        }
    }

    /**
     * Returns the activity of the most recently added reference. It returns null when the list is
     * empty or that reference has been cleared.
     */
    public Activity getTopActivity() {
        List<SoftReference<Activity>> activityList = copyActivityRefs();
        int size = SafeUtils.size(activityList);
        return size == 0 ? null : SafeUtils.get(activityList, size - 1).get();
    }

    /**
     * Counts every reference currently held, including any whose activity has been cleared.
     */
    public int getActivityCount() {
        List<SoftReference<Activity>> activityList = getActivityRefs();
        return SafeUtils.size(activityList);
    }

    public List<SoftReference<Activity>> getActivityRefs() {
        if (activityRefs == null) {
            synchronized (PageStackManager.class) {
                if (activityRefs == null) {
                    activityRefs = new CopyOnWriteArrayList<>();
                }
            }
        }
        return activityRefs;
    }

    private List<SoftReference<Activity>> copyActivityRefs() {
        return new CopyOnWriteArrayList<>(getActivityRefs());
    }

    private List<PageStackItem> copyPageStack() {
        return new CopyOnWriteArrayList<>(getPageStack());
    }

    /**
     * createdCount is only ever incremented, so it counts every activity created since this
     * instance was made, not the live ones.
     */
    public int getCreatedCount() {
        return createdCount;
    }


    @Override
    public String getName() {
        return "DeliverActivityManager";
    }

    /**
     * Only onStackCountChanged must be implemented. The add and remove hooks do nothing by default
     * and are called right after it with the same counts.
     */
    public interface PageStackListener {
        void onStackCountChanged(int activityCount, int createCount);

        default void onActivityAdded(Activity activity, int activityCount, int createCount) {
        }

        default void onActivityRemoved(Activity activity, int activityCount, int createCount) {
        }
    }
}
