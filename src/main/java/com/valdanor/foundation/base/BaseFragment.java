/*
 * Abstract base for the app's fragments. Resume, pause and hide/show changes are turned into a
 * single onBecomeVisible callback, and subclasses supply their view through createContentView.
 * Page timing is reported through PageTimeRecorderManager only when both the APM switch and
 * isPageTimeEnabled are on. Page parameters get page_sn in onCreateView and a page_id built lazily
 * in getPageParams, while message subscription and tip overlays follow the activity base, with
 * tips attached to rootView.
 */
package com.valdanor.foundation.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvetor.android.common.interfaces.NameHolder;
import com.melvetor.android.common.stat.EventTracker;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.apm.page_time.PageTimeRecorderManager;
import com.valdanor.foundation.apm.util.ApmPageUtils;
import com.valdanor.foundation.uikit.widgets.progress.ProgressController;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseFragment extends Fragment implements NameHolder {

    /**
     * Registered as a whole by registerMessageTypes each time new names are added.
     */
    protected final List<String> messageTypes = new ArrayList<>();
    /**
     * Kept in a field so onDestroy unregisters the same object that was registered.
     */
    protected MessageReceiver messageReceiver = this::onMessage;

    /**
     * Set in onCreateView; tips and the top-margin offset both depend on it.
     */
    protected View rootView;
    /**
     * Stays null until getPageParams builds an id, and is cached after that.
     */
    protected String pageId;
    private ProgressController tipManager;
    /**
     * page_sn is written in onCreateView; page_id is added by the first successful getPageParams
     * call.
     */
    protected Map<String, String> pageParams = new HashMap<>();

    public BaseFragment() {
        tipManager = new ProgressController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every timing call checks both conditions, so enabling isPageTimeEnabled records nothing
        // while APM reporting is off.
        if (ApmPageUtils.isApmReportEnabled() && isPageTimeEnabled()) {
            PageTimeRecorderManager.getInstance().onPageCreate(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // page_sn is written again on each view creation, before the subclass builds its view.
        SafeCollections.put(pageParams, "page_sn", getPageSn());
        rootView = createContentView(inflater, container, savedInstanceState);
        if (ApmPageUtils.isApmReportEnabled() && isPageTimeEnabled()) {
            PageTimeRecorderManager.getInstance().onPageDisplay(this, rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume reports visible only when the fragment is not hidden; a hidden fragment waits for
        // onHiddenChanged.
        onVisible();
    }

    protected void onVisible() {
        if (!isHidden()) {
            onBecomeVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause reports invisible only if the fragment was shown, since a hidden fragment already
        // reported false through onHiddenChanged.
        onInvisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        dispatchHiddenChange(hidden);
    }

    protected void onInvisible() {
        if (!isHidden()) {
            onBecomeVisible(false);
        }
    }

    protected void dispatchHiddenChange(boolean hidden) {
        // hidden true maps directly to visible false, without checking whether the fragment is
        // resumed.
        onBecomeVisible(!hidden);
    }

    /**
     * Single visibility hook for subclasses; the default only logs.
     */
    public void onBecomeVisible(boolean visible) {
        Logger2.i("BaseFragment", this.toString() + " onBecomeVisible： " + visible);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (ApmPageUtils.isApmReportEnabled() && isPageTimeEnabled()) {
            // Reports the collected timing and then drops this fragment's record from the manager.
            PageTimeRecorderManager.getInstance().reportPage(this);
            PageTimeRecorderManager.getInstance().removeFragmentRecord(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so messages stop arriving first.
        MessageCenter.getInstance().unregister(this.messageReceiver);
        super.onDestroy();
    }

    // 是否需要页面apm检测
    public boolean isPageTimeEnabled() {
        // Override to return true to include this page in APM timing.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skipped when no id is given or the view was not created; the margin is added to, e.g.
        // 8px plus a 24px status bar gives 32px, with no overlay check as in the activity.
        if (getTopMarginViewId() != 0 && rootView != null) {
            View view = rootView.findViewById(getTopMarginViewId()); //因为使用了透明状态栏后，内容会向上偏移
            int height = ScreenUtil.getStatusBarHeight(getContext());
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.topMargin += height;
            view.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * @return 子类的布局，相当于Activity的setContentView
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * 可以在状态栏下面加margin的view
     */
    protected int getTopMarginViewId() {
        // A value of 0 disables the offset.
        return 0;
    }

    /**
     * @return 当前页面的page_sn
     */
    public String getPageSn() {
        // The default is non-empty, so once onCreateView has run, getPageParams builds page_id
        // from it unless a subclass overrides it.
        return "-1";
    }

    /**
     * 显示提示tip
     * @param msg   提示信息
     * @param style 提示框得样式{@link ProgressStyle}
     */
    public void showTip(String msg, ProgressStyle style) {
        // A null style falls back to TRANSPARENT, and its name is the only extra info.
        showTipWithMessages(msg, new String[] {(style == null ? ProgressStyle.TRANSPARENT : style).styleName});
    }

    /**
     * 显示提示tip，不可取消
     * @see #showTipWithOptions(String, boolean, String...)
     */
    public void showTipWithMessages(String message, String... extraInfos) {
        showTipWithOptions(message, false, extraInfos);
    }

    /**
     * 显示提示tip，cancelable表示是否可取消
     * @see ProgressController
     */
    public void showTipWithOptions(String message, boolean cancelable, String... extraInfos) {
        // Tips attach to rootView, so they rely on onCreateView having run.
        tipManager.show(rootView, message, cancelable, extraInfos);
    }

    public void hideTip() {
        tipManager.hide();
    }

    public void onMessage(Message2 msg) {
        if (SafeCollections.equal(msg.name, "message_risk_challenge")) {
        }
    }

    /**
     * Merges the names without duplicates and registers the whole list again; null or empty input
     * is ignored.
     */
    public void registerMessageTypes(List<String> newTypes) {
        if (newTypes == null || SafeCollections.size(newTypes) == 0) {
            return;
        }

        synchronized (this.messageTypes) {
            Iterator it = SafeCollections.iterator(newTypes);
            while (it.hasNext()) {
                String type = (String) it.next();
                if (!this.messageTypes.contains(type)) {
                    this.messageTypes.add(type);
                }
            }
            MessageCenter.getInstance().register(this.messageReceiver, this.messageTypes);
        }
    }

    /**
     * Builds page_id once, preferring page_sn over page_name and appending a generated id to it;
     * e.g. the default "-1" gives "-1" followed by that id. If neither key is set, no page_id is
     * stored and the next call tries again.
     */
    public Map<String, String> getPageParams() {
        // 设置page_id
        if (!pageParams.containsKey("page_id")) {
            String pageSn = SafeCollections.get(pageParams, "page_sn");
            String pageName = SafeCollections.get(pageParams, "page_name");
            if (!TextUtils.isEmpty(pageSn)) {
                pageId = pageSn + EventTracker.generateUniqueId();
            } else if (!TextUtils.isEmpty(pageName)) {
                pageId = pageName + EventTracker.generateUniqueId();
            }
            if (!TextUtils.isEmpty(pageId)) {
                SafeCollections.put(pageParams, "page_id", pageId);
            }
        }

        return pageParams;
    }

    @Override
    public String getName2() {
        return "";
    }
}
