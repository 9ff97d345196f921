/*
 * Builds and drives one list page of mall delivery tasks. createView inflates the layout and wires
 * up a filter bar, a pull-to-refresh container and a RecyclerView whose LoadMoreAdapter shows
 * either single task cards or aggregate group cards, and then it starts loading. In normal mode
 * MallPresenter fetches pages of tasks and reports back through onDataResult, onRequestFinished
 * and notifyRangeChanged. In active batch mode the batch component fetches aggregate groups
 * instead, and refresh, filter changes and batch callbacks pick between the two paths by asking
 * batchModeComponent. createView must run first because most other methods rely on the fields it
 * sets. Most methods first let PatchProxy handle the call and return early if it reports handled.
 */
package com.valdanor.deliver.assignment.mall.component;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.AggDetailResponse;
import com.valdanor.deliver.assignment.entity.AggListResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse2;
import com.valdanor.deliver.assignment.entity.TabListResponse;
import com.valdanor.deliver.assignment.listener.ActionListener;
import com.valdanor.deliver.assignment.mall.aggcard2.MallTaskCardAdapter;
import com.valdanor.deliver.assignment.mall.aggcard.AggregateCardBinder;
import com.valdanor.deliver.assignment.mall.batch.BatchModeComponent;
import com.valdanor.deliver.assignment.mall.batch.BatchModeListener;
import com.valdanor.deliver.assignment.mall.batch.MallBatchModeComponent;
import com.valdanor.deliver.assignment.mall.presenter2.DataListener;
import com.valdanor.deliver.assignment.mall.presenter2.MallPresenter;
import com.valdanor.deliver.assignment.mall.presenter.TaskAggCallback;
import com.valdanor.deliver.assignment.mall.ui.MallAssignmentActivity;
import com.valdanor.deliver.assignment.mall.ui.MallFilterView;
import com.valdanor.deliver.assignment.mall.viewmodel.BaseMallViewModel;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.AbUtils;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MallAssignmentPageComponent implements SwipeRefreshLayout.OnRefreshListener, ActionListener, MallPageCallback, DataListener, LoadMoreAdapter.OnLoadMoreListener, MessageReceiver {
    /**
     * Shared by all instances and passed to every PatchProxy call in this class; each anonymous
     * callback below has its own field of the same name.
     */
    public static PatchInvoker patchInvoker;
    private RecyclerView recyclerView;
    protected MallFilterView filterView;
    /**
     * Protected so the tab subclass can call loadTasks directly; it is created only after the
     * adapter and filter view exist.
     */
    protected MallPresenter taskPresenter;
    private LoadMoreAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BaseMallViewModel viewModel;
    /**
     * Always cast to an activity type (BaseActivity in getActivity, FragmentActivity in the error
     * toasts), so createView must receive an activity context.
     */
    private Context context;
    private BatchModeComponent batchModeComponent;

    @Override
    public View createView(Context context) {
        // When PatchProxy reports the call handled, its result becomes the page view and none of
        // the setup below runs, so the fields stay null.
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{context}, this, patchInvoker, false, 405);
        if (patchResult.handled) {
            return (View) patchResult.result;
        }
        // Stored before anything else because getActivity() casts this field and the ViewModel
        // lookup on the next line depends on it.
        this.context = context;
        // Scoped to the activity, so every component created in the same activity gets the same
        // ViewModel, and the card binders receive it to share state.
        this.viewModel = ViewModelProviders.of(getActivity()).get(BaseMallViewModel.class);
        View inflate = LayoutInflater.from(context).inflate(R.layout.mall_assignment_page_view, null);
        MallFilterView mallFilterView = (MallFilterView) inflate.findViewById(R.id.mall_filter_view);
        this.filterView = mallFilterView;
        mallFilterView.setFilterChangeListener(this);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.recy_order);
        // Built after filterView is assigned because it receives the filter view, and before the
        // aggregate binder is registered because that binder needs its selection manager.
        this.batchModeComponent = new MallBatchModeComponent(inflate, this, this.filterView, getActivity());
        LoadMoreAdapter loadMoreAdapter = new LoadMoreAdapter();
        this.adapter = loadMoreAdapter;
        loadMoreAdapter.setLoadMoreListener(this);
        // Task detail items are rendered by MallTaskCardAdapter. The click listener reads
        // taskPresenter only at click time, so it works even though the presenter is created
        // further down.
        this.adapter.register(TaskListResponse2.TaskDetail.class, new MallTaskCardAdapter(this.viewModel, new MallTaskCardAdapter.ActionListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onTaskClick(int position, TaskListResponse2.TaskDetail taskDetail) {
                if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(position), taskDetail}, this, patchInvoker, false, 396).handled) {
                    return;
                }
                MallAssignmentPageComponent.this.taskPresenter.setClickedTask(taskDetail, position);
            }
        }, isTabComponent()));
        // Aggregate group items are rendered by AggregateCardBinder, which reports selection
        // changes back here and shares the batch component's selection manager.
        this.adapter.register(AggListResponse.AggTaskGroup.class, new AggregateCardBinder(this.viewModel, new BatchModeListener() {
            public PatchInvoker patchInvoker;

            @Override
            public void onSelectionChanged(AggListResponse.AggTaskGroup aggTaskGroup, AggDetailResponse.TaskAggDetail taskAggDetail) {
                boolean hasAvailableItem;
                if (PatchProxy.invokeWithArgs(new Object[]{aggTaskGroup, taskAggDetail}, this, patchInvoker, false, 391).handled) {
                    return;
                }
                // The group still counts as available while its receipt list has at least one
                // entry. For example, after its last receipt is deselected the size is 0 and the
                // group is dropped below.
                if (SafeCollections.size(aggTaskGroup.getReceiptSnList()) > 0) {
                    hasAvailableItem = true;
                } else {
                    hasAvailableItem = false;
                }
                PLog.i("Mall.MallAssignmentPageComponent", "onTaskRemove, rmTaskAggDetail.receiptSn: " + taskAggDetail.receiptSn + ", hasAvailableItem: " + hasAvailableItem);
                // Any exception while updating the batch UI or the list is logged and swallowed,
                // so it never reaches the binder that raised the callback.
                try {
                    MallAssignmentPageComponent.this.batchModeComponent.refreshSelectAllUi();
                    // When no receipts remain, the group is removed from the selected items, and
                    // that list becomes the adapter's data before a full redraw.
                    if (!hasAvailableItem) {
                        boolean removed = MallAssignmentPageComponent.this.batchModeComponent.getSelectedItems().remove(aggTaskGroup);
                        PLog.i("Mall.MallAssignmentPageComponent", "onTaskRemove, bRm: " + removed);
                        MallAssignmentPageComponent.this.adapter.setData(MallAssignmentPageComponent.this.batchModeComponent.getSelectedItems());
                        MallAssignmentPageComponent.this.adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    PLog.e("Mall.MallAssignmentPageComponent", Log.getStackTraceString(e));
                }
            }

            @Override
            public void onReceiptSnsChanged(List<String> list) {
                if (PatchProxy.invokeWithArgs(new Object[]{list}, this, patchInvoker, false, 383).handled) {
                    return;
                }
                PLog.i("Mall.MallAssignmentPageComponent", "onSelectChanged, receiptSnList: " + list);
                MallAssignmentPageComponent.this.batchModeComponent.refreshSelectAllUi();
            }
        }, this.batchModeComponent.getSelectionManager()));
        // The adapter is attached before the layout manager and itself are set, so it can track
        // scrolling for load-more.
        this.adapter.attachRecyclerView(this.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setAdapter(this.adapter);
        // The presenter gets this component as its DataListener, so its results arrive in
        // onDataResult and the related callbacks.
        this.taskPresenter = new MallPresenter(getActivity(), this.filterView, this);
        this.swipeRefreshLayout = (SwipeRefreshLayout) inflate.findViewById(R.id.layout_swipe_fresh);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        // Behind a feature flag, pull-to-refresh starts only when the RecyclerView cannot scroll
        // further up (direction -1), that is, when the list is at its top.
        if (AbUtils.isFixMallNestLoadMoreEnabled()) {
            this.swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                public PatchInvoker patchInvoker;

                @Override
                public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
                    PatchResult scrollPatchResult = PatchProxy.invokeWithArgs(new Object[]{swipeRefreshLayout, view}, this, patchInvoker, false, 404);
                    if (scrollPatchResult.handled) {
                        return ((Boolean) scrollPatchResult.result).booleanValue();
                    }
                    return MallAssignmentPageComponent.this.recyclerView.canScrollVertically(-1);
                }
            });
        }
        // Listens for the activity's resume message; unregisterReceiver removes this subscription
        // again.
        MessageCenter.getInstance().register(this, MallAssignmentActivity.onResumeMessage);
        // Called last so that every field is set. The tab subclass overrides initData to skip the
        // filter request.
        initData();
        return inflate;
    }

    /**
     * Entry point for the first load, which reaches requestSortFilter(false) through
     * loadFilterData.
     */
    public void initData() {
        if (PatchProxy.invoke(this, patchInvoker, false, 407).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "initData");
        loadFilterData();
    }

    public void loadFilterData() {
        if (PatchProxy.invoke(this, patchInvoker, false, 417).handled) {
            return;
        }
        requestSortFilter(false);
    }

    /**
     * With force false and a filter already selected, only the task list is reloaded. Otherwise
     * the filter tab list is fetched first, for example on the first load when nothing is selected
     * yet, or on a pull-to-refresh, which passes true.
     */
    private void requestSortFilter(boolean force) {
        if (PatchProxy.invokeWithArgs(new Object[]{Byte.valueOf(force ? (byte) 1 : (byte) 0)}, this, patchInvoker, false, 425).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "requestSortFilter");
        if (!force && this.filterView.hasSelectedItems()) {
            PLog.i("Mall.MallAssignmentPageComponent", "FilterDataReady, only request task list");
            this.taskPresenter.loadTasks(true);
        } else {
            // Posts an empty body. On success the returned tabs replace the filter bar contents.
            HttpUtils.postWithBody("/api/logistics_roubaix/kiana/mall/delivery/task/tab", "requestSortFilter", new HashMap<>(), new EntityCallback<TabListResponse>() {
                public PatchInvoker patchInvoker;

                @Override
                public void onSuccess(TabListResponse tabListResponse) {
                    if (PatchProxy.invokeWithArgs(new Object[]{tabListResponse}, this, patchInvoker, false, 386).handled) {
                        return;
                    }
                    super.onSuccess(tabListResponse);
                    // Assumes result is non-null on success; only the error path checks the
                    // response for null.
                    List<TabListResponse.TabItem> list = tabListResponse.result.tabList;
                    MallAssignmentPageComponent.this.filterView.setData(list);
                    // Tasks are loaded only when the new tab data leaves a selection in the filter
                    // view; otherwise the list keeps what it showed before.
                    if (MallAssignmentPageComponent.this.filterView.hasSelectedItems()) {
                        MallAssignmentPageComponent.this.taskPresenter.loadTasks(true);
                    }
                }

                @Override
                public void onError(TabListResponse tabListResponse) {
                    String string;
                    if (PatchProxy.invokeWithArgs(new Object[]{tabListResponse}, this, patchInvoker, false, 393).handled) {
                        return;
                    }
                    super.onError(tabListResponse);
                    PLog.e("Mall.MallAssignmentPageComponent", "requestSortFilter response is null: " + (tabListResponse == null));
                    // With a response, the server message is shown as a toast, or the generic
                    // network error string when that message is empty. With no response, only the
                    // log line is written.
                    if (tabListResponse != null) {
                        PLog.w("Mall.MallAssignmentPageComponent", "errorCode: " + tabListResponse.errorCode + ", errorMsg: " + tabListResponse.errorMsg);
                        FragmentActivity activity = (FragmentActivity) MallAssignmentPageComponent.this.context;
                        if (TextUtils.isEmpty(tabListResponse.errorMsg)) {
                            string = MallAssignmentPageComponent.this.context.getResources().getString(R.string.net_error_toast);
                        } else {
                            string = tabListResponse.errorMsg;
                        }
                        ToastUtil.showActivityToast(activity, string);
                    }
                    // Stops the refresh spinner on the error path; on the normal path
                    // onRequestFinished does this after the presenter finishes.
                    MallAssignmentPageComponent.this.swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onComplete() {
                    if (PatchProxy.invoke(this, patchInvoker, false, 401).handled) {
                        return;
                    }
                    super.onComplete();
                }

                @Override
                public void onRawData(int errorCode, String rawData) {
                    if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(errorCode), rawData}, this, patchInvoker, false, 399).handled) {
                        return;
                    }
                    super.onRawData(errorCode, rawData);
                    PLog.w("Mall.MallAssignmentPageComponent", "errorCode: " + errorCode + ", errorMsg: " + rawData);
                    // Always shows the generic network error, whatever the raw code or body.
                    ToastUtil.showActivityRes((FragmentActivity) MallAssignmentPageComponent.this.context, R.string.net_error_toast);
                    MallAssignmentPageComponent.this.swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        if (PatchProxy.invoke(this, patchInvoker, false, 429).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "onRefresh");
        // In active batch mode a refresh reloads the aggregate groups; otherwise it forces a fresh
        // filter tab request, which then reloads tasks.
        if (this.batchModeComponent.isBatchModeActive()) {
            requestTaskAggList();
        } else {
            requestSortFilter(true);
        }
    }

    @Override
    public void onAction() {
        if (PatchProxy.invoke(this, patchInvoker, false, 433).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "filterChange: " + this.filterView.getCurrentTaskStatus());
        // In batch mode the old groups and the selection are cleared first, so nothing from the
        // previous filter stays selected.
        if (this.batchModeComponent.isBatchMode()) {
            clearTaskAgg();
        }
        this.batchModeComponent.refreshBatchModeUi();
        // After the batch UI is refreshed, this check picks the request: aggregate groups or a
        // full task reload.
        if (this.batchModeComponent.isBatchModeActive()) {
            requestTaskAggList();
        } else {
            this.taskPresenter.loadTasks(true);
        }
    }

    @Override
    public void onLoadMore() {
        if (PatchProxy.invoke(this, patchInvoker, false, 436).handled) {
            return;
        }
        // Passes false for the next page, while refreshes and filter changes pass true.
        this.taskPresenter.loadTasks(false);
    }

    @Override
    public void onReceive(Message2 message) {
        if (PatchProxy.invokeWithArgs(new Object[]{message}, this, patchInvoker, false, 437).handled) {
            return;
        }
        // On the activity's resume message, the presenter is asked to re-request a single task.
        if (TextUtils.equals(message.name, MallAssignmentActivity.onResumeMessage)) {
            this.taskPresenter.requestSingleTask();
        }
    }

    private BaseActivity getActivity() {
        return (BaseActivity) this.context;
    }

    /**
     * Passed to MallTaskCardAdapter when the page is built; the tab subclass returns true.
     */
    public boolean isTabComponent() {
        return false;
    }

    @Override
    public void onDataResult(boolean refreshAll, int[] range, List<Object> list, boolean finished, boolean loadMoreEnabled) {
        if (PatchProxy.invokeWithArgs(new Object[]{Byte.valueOf(refreshAll ? (byte) 1 : (byte) 0), range, list, Byte.valueOf(finished ? (byte) 1 : (byte) 0), Byte.valueOf(loadMoreEnabled ? (byte) 1 : (byte) 0)}, this, patchInvoker, false, 521).handled) {
            return;
        }
        // range is {start, count}. For example, {5, 3} reports items 5, 6 and 7 as inserted. Data
        // is set first so the adapter count matches what is being notified.
        this.adapter.setData(list);
        if (refreshAll) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter.notifyItemRangeInserted(range[0], range[1]);
        }
        // Applied after the notify call, so the load-more footer reflects this page's final state.
        this.adapter.finishLoading(finished);
        this.adapter.setLoadMoreEnabled(loadMoreEnabled);
    }

    @Override
    public void onRequestFinished(boolean scrollToTop) {
        if (PatchProxy.invokeWithArgs(new Object[]{Byte.valueOf(scrollToTop ? (byte) 1 : (byte) 0)}, this, patchInvoker, false, 531).handled) {
            return;
        }
        this.swipeRefreshLayout.setRefreshing(false);
        // The spinner is always stopped; the list returns to the first item only when the
        // presenter asks for it.
        if (scrollToTop) {
            this.recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void notifyRangeChanged(int position, int changeType, List<Object> list) {
        if (PatchProxy.invokeWithArgs(new Object[]{Integer.valueOf(position), Integer.valueOf(changeType), list}, this, patchInvoker, false, 543).handled) {
            return;
        }
        this.adapter.setData(list);
        // -10: item removed, -20: item changed, otherwise full refresh
        if (changeType == -10) {
            this.adapter.notifyItemRemoved(position);
        } else if (changeType == -20) {
            this.adapter.notifyItemChanged(position);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    public void requestTaskAggList() {
        if (PatchProxy.invoke(this, patchInvoker, false, 551).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "requestMallTaskAggList");
        // Asks the batch component to load aggregate groups for the filter's current task status
        // and show them through the callback below.
        this.batchModeComponent.bindData(getActivity(), this.filterView.getCurrentTaskStatus(), new TaskAggCallback() {
            public PatchInvoker patchInvoker;

            @Override
            public void onLoaded(AggListResponse aggListResponse) {
                if (PatchProxy.invokeWithArgs(new Object[]{aggListResponse}, this, patchInvoker, false, 402).handled) {
                    return;
                }
                // When the result or its list is missing, the error is logged and the current list
                // is left as it is.
                if (aggListResponse.result == null || aggListResponse.result.taskAggList == null) {
                    PLog.i("Mall.MallAssignmentPageComponent", "requestMallTaskAggList got error data");
                    return;
                }
                MallAssignmentPageComponent.this.adapter.setData(aggListResponse.result.taskAggList);
                MallAssignmentPageComponent.this.adapter.notifyDataSetChanged();
                // The whole group list arrives in one response, so load-more is turned off to keep
                // onLoadMore from paging tasks into it.
                MallAssignmentPageComponent.this.adapter.setLoadMoreEnabled(false);
            }

            @Override
            public void onFailed() {
                if (PatchProxy.invoke(this, patchInvoker, false, 403).handled) {
                    return;
                }
                // On failure the spinner stops and the select-all state is redrawn from the
                // current selection.
                MallAssignmentPageComponent.this.swipeRefreshLayout.setRefreshing(false);
                MallAssignmentPageComponent.this.batchModeComponent.refreshSelectAllUi();
            }
        });
    }

    private void clearTaskAgg() {
        if (PatchProxy.invoke(this, patchInvoker, false, 552).handled) {
            return;
        }
        // Empties the list at once so old cards do not show while new data loads.
        this.adapter.setData(new ArrayList());
        this.adapter.notifyDataSetChanged();
        BatchModeComponent batchModeComponent = this.batchModeComponent;
        // The selection is reset only when the batch component exists and the remote flag allows
        // it; the flag defaults to true.
        if (batchModeComponent != null && AbTestManager.getBoolean("ab_clear_task_agg_14600", true)) {
            batchModeComponent.resetSelection();
        }
    }

    @Override
    public void onBatchModeSwitch(boolean isBatchMode) {
        if (PatchProxy.invokeWithArgs(new Object[]{Byte.valueOf(isBatchMode ? (byte) 1 : (byte) 0)}, this, patchInvoker, false, 558).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "onBatchModeSwitch, isBatchMode: " + isBatchMode);
        // The list is cleared before onRefresh, so onRefresh's branch sees the new mode and loads
        // into an empty list.
        clearTaskAgg();
        onRefresh();
    }

    @Override
    public void onAllSelectedChanged() {
        if (PatchProxy.invoke(this, patchInvoker, false, 563).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "onMallAllSelectedChanged");
        // A full redraw lets every card update its selected state after select-all changes.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onEndOperate() {
        if (PatchProxy.invoke(this, patchInvoker, false, 564).handled) {
            return;
        }
        PLog.i("Mall.MallAssignmentPageComponent", "onMallEndOperate");
        // Reloads through onRefresh, so the same batch or normal branch is chosen as for a
        // pull-to-refresh.
        onRefresh();
    }

    @Override
    public void unregisterReceiver() {
        if (PatchProxy.invoke(this, patchInvoker, false, 567).handled) {
            return;
        }
        // Removes the resume subscription added in createView.
        MessageCenter.getInstance().unregister(this, MallAssignmentActivity.onResumeMessage);
    }
}
