/*
 * Shows a paged task list in two tabs, unfinished and finished, backed by an activity-scoped
 * AssignmentViewModel that holds the list, page number and list mode. Loading runs in two steps.
 * requestFilterAndList fetches filter tabs and the reassign count into FilterView. requestTaskList
 * then posts the chosen status, query field and group, and hands the response to bindTaskData,
 * which builds group headers and task cards through the fill methods before the view model merges
 * them into the adapter. Push messages, returns handled in onResume and filter callbacks all
 * re-enter these two steps, and the banners, merge-selection mode and mall badge are updated
 * alongside each result.
 */
package com.valdanor.deliver.assignment.fragment;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.FilterAdapter;
import com.valdanor.deliver.assignment.adapter.GroupInfoSelectionMapper;
import com.valdanor.deliver.assignment.adapter2.BuildAggregateViewBinder;
import com.valdanor.deliver.assignment.adapter2.GroupTitleAdapter;
import com.valdanor.deliver.assignment.adapter2.PageHintAdapter;
import com.valdanor.deliver.assignment.adapter2.TaskCardViewBinder;
import com.valdanor.deliver.assignment.constant.QueryFieldType;
import com.valdanor.deliver.assignment.constant.TaskStatus;
import com.valdanor.deliver.assignment.entity.CountResponse;
import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.deliver.assignment.entity.FilterEntity.PageInfo;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse.GroupInfo;
import com.valdanor.deliver.assignment.entity.TaskListResponse.TaskInfo;
import com.valdanor.deliver.assignment.listener.ActionListener;
import com.valdanor.deliver.assignment.ui.TutorialImageView;
import com.valdanor.deliver.assignment.ui.dialog.SelectMergeGroupDialog;
import com.valdanor.deliver.assignment.viewmodel.AssignmentViewModel;
import com.valdanor.foundation.apm.page_time.PageTimeRecorderManager;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.deliver.service.location.LocationPermissionHelper;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.event.EventTracker;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for tab and entry clicks, pull-to-refresh, filter actions and
 * load-more, so each of these paths leads back into the private request methods below.
 */
public class AssignmentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ActionListener, LoadMoreAdapter.OnLoadMoreListener {

    private static final String TAG = "AssignmentFragment";
    /**
     * Static, so it is shared by every instance. fillDisplayItems sets it to the selected group's
     * groupTotal, and onTaskChanged lowers it by one together with that header's count.
     */
    public static int sortType;
    private LinearLayout mallEntry;
    private TextView mallBadge;
    private TextView undoneTab;
    private RecyclerView taskList;
    private FilterAdapter adapter;
    private AssignmentViewModel viewModel;
    private SwipeRefreshLayout refreshLayout;
    private CountDownTimer refreshTimer;
    private FilterView filterView;

    private View finishIndicator;
    private TextView finishTab;
    private View undoneIndicator;

    private TextView newOrderText;
    private TextView refreshButton;
    private View newOrderBanner;
    private TextView handleButton;
    private TextView reassignText;
    private View reassignBanner;
    private View bannerContainer;

    /**
     * Sent as page_sn with the page-view events tracked in onResume and onHiddenChanged.
     */
    private String pageSn = "92947";

    /**
     * Set from the filter response's isPoiGroup; group_name is only sent while this is true.
     */
    private boolean isGroupMode = false;
    /**
     * True while a group header is expanded. Together with selectedGroupName it narrows the
     * request to that group and makes fillDisplayItems place the group's tasks under its header.
     */
    private boolean isGroupSelected;
    private String selectedGroupName;

    /**
     * Snapshots of the list keyed by task status code, which switchTab uses to show the target tab
     * at once; cacheTaskList keeps at most one non-"finish" entry besides "finish".
     */
    private Map<String, List<?>> cachedTaskLists = new HashMap<>();
    /**
     * The last reassign count received, kept so refreshReassignNotice can redraw the banner after
     * a tab switch.
     */
    private long reassignCount = 0;

    private View mergeEntry;
    private TextView mergeText;
    private View mergeBar;
    private TextView selectedCountText;
    private Button confirmButton;

    /**
     * Chooses between the two layouts set up in updateMergeEntry: the merge bar with hidden title
     * actions, or the normal entry.
     */
    private boolean isMergeMode = false;

    /**
     * A scratch list that the fill methods rebuild on every bind and then hand to
     * viewModel.loadTasks.
     */
    private List<Object> displayItems = new ArrayList<>();
    /**
     * Group headers from the last new request; whether it is empty decides if the merge entry is
     * shown.
     */
    private List<GroupInfo> groupInfos = new ArrayList<>();

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assignment, container, false);
        initViews(view);
        return view;
    }

    /**
     * Looks up the views and wires their listeners, then starts the page timer and the first load.
     * The onRequestStart call here pairs with onRequestEnd in requestTaskList's success callback.
     */
    private void initViews(View view) {
        mallEntry = view.findViewById(R.id.mall_entry);
        mallBadge = view.findViewById(R.id.mall_entry_badge);

        refreshButton = view.findViewById(R.id.btn_refresh);
        newOrderText = view.findViewById(R.id.new_order_text);
        newOrderBanner = view.findViewById(R.id.new_order_stub);

        handleButton = view.findViewById(R.id.btn_handle);
        reassignText = view.findViewById(R.id.reassign_notice_text);
        reassignBanner = view.findViewById(R.id.reassign_notice_stub);
        bannerContainer = view.findViewById(R.id.task_banner);

        taskList = view.findViewById(R.id.task_list);

        undoneTab = view.findViewById(R.id.to_be_finished);
        finishTab = view.findViewById(R.id.is_finished);

        undoneIndicator = view.findViewById(R.id.undone_indicator);
        finishIndicator = view.findViewById(R.id.finish_indicator);

        filterView = view.findViewById(R.id.id_filter_view);
        refreshLayout = view.findViewById(R.id.id_swipe_refresh_layout);

        mergeEntry = view.findViewById(R.id.merge_entry);
        mergeText = view.findViewById(R.id.tv_merge);
        mergeBar = view.findViewById(R.id.assignment_bottom_bar);
        selectedCountText = view.findViewById(R.id.selected_count);
        confirmButton = view.findViewById(R.id.confirm_group);
        // Stays disabled until onSelectChanged or updateMergeEntry sees at least one selected
        // group.
        confirmButton.setEnabled(false);

        finishTab.setOnClickListener(this);
        undoneTab.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        // Only these message names reach the branches in onMessage.
        registerMessageTypes(Arrays.asList("message_notice_new_msg",
                "trans_community_success_msg", "message_notice_new_reassign", "merge_community_success_msg"));
        view.findViewById(R.id.search_entry).setOnClickListener(AssignmentFragment.this);
        refreshButton.setOnClickListener(btn -> onNewOrderClick(btn));
        handleButton.setOnClickListener(btn -> onTransferClick(btn));
        PageTimeRecorderManager.getInstance().onRequestStart(this);
        updateMallEntry();
        refreshTaskList();
    }

    /**
     * Scrolls to the top, clears the new-order counter and switches the filter to the "wait_pick"
     * status, which runs a fresh search.
     */
    private void onNewOrderClick(View btn) {
        taskList.smoothScrollToPosition(0);
        viewModel.retryCount = 0;
        filterView.setFilterAndDoSearch("wait_pick");
    }

    private void onTransferClick(View btn) {
        // Flags the view model so that onResume, on return from the transfer screen, refetches
        // filters and reloads tasks.
        viewModel.setRefreshing(true);
        UrlRouter.getInstance().open(getContext(), "task_transfer");
    }

    /**
     * Each call counts one more new order in viewModel.retryCount and shows that number, so two
     * qualifying messages display 2; a new task-list request resets the count to 0.
     */
    private void showNewOrderBanner() {
        viewModel.retryCount++;
        SafeCollections.setText(newOrderText, "您有" + viewModel.retryCount + "条新订单，可刷新查看");
        SafeCollections.setText(refreshButton, "一键刷新");
        SafeCollections.setVisibility(newOrderBanner, View.VISIBLE);
        updateBannerVisibility();
    }

    private void refreshReassignNotice() {
        showReassignNotice(reassignCount);
    }

    private void showReassignNotice(long cnt) {
        // The banner is only changed on the unfinished tab. On the finished tab its visibility is
        // left as it is, but the count is still stored for later.
        boolean isUndoneTab = viewModel.listMode == R.id.to_be_finished;
        reassignCount = cnt;
        PLog.i(TAG, "refreshReassignNoticeView: " + cnt + ", isUndoneTab:" + isUndoneTab);
        if (isUndoneTab) {
            // A count of zero or less hides the banner.
            if (cnt > 0) {
                SafeCollections.setText(reassignText, "您有" + cnt + "个改派任务，请及时处理");
                SafeCollections.setText(handleButton, "立即处理");
                SafeCollections.setVisibility(reassignBanner, View.VISIBLE);
            } else {
                SafeCollections.setVisibility(reassignBanner, View.GONE);
            }
        }
        updateBannerVisibility();
    }

    private void updateBannerVisibility() {
        // The container is shown while either banner is visible and is collapsed only when both
        // are hidden.
        if (reassignBanner.getVisibility() == View.VISIBLE || newOrderBanner.getVisibility() == View.VISIBLE) {
            SafeCollections.setVisibility(bannerContainer, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(bannerContainer, View.GONE);
        }
    }

    @Override
    public void onMessage(Message2 message2) {
        super.onMessage(message2);
        // On the unfinished tab, any status other than canceled or terminated counts as a new
        // order; on the finished tab, only those two statuses count.
        if (TextUtils.equals("message_notice_new_msg", message2.name)) {
            int status = message2.payload.optInt("taskStatus");
            if (viewModel.listMode == R.id.to_be_finished) {
                if (status != TaskStatus.CANCELED.getValue() && status != TaskStatus.TERMINED.getValue()) {
                    showNewOrderBanner();
                }
            } else {
                if (status == TaskStatus.CANCELED.getValue() || status == TaskStatus.TERMINED.getValue()) {
                    showNewOrderBanner();
                }
            }
        } else if (TextUtils.equals("trans_community_success_msg", message2.name)
                || TextUtils.equals("merge_community_success_msg", message2.name)) {
            PLog.i(TAG, message2.name + " is arrive, refresh");
            refreshTaskList();
        } else if (TextUtils.equals("message_notice_new_reassign", message2.name)) {
            // A missing field gives 0 through optInt, which hides the reassign banner.
            int transCount = message2.payload.optInt("transferTaskCount");
            showReassignNotice(transCount);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LocationPermissionHelper.startLocationWithPermission();
        // Scoped to the activity, so the state outlives this fragment's view and is shared with
        // any other caller that asks the same activity's provider for it.
        viewModel = ViewModelProviders.of(requireActivity()).get(AssignmentViewModel.class);
        adapter = new FilterAdapter();
        adapter.setLoadMoreListener(this);
        adapter.register(PageInfo.class, new PageHintAdapter());
        // GroupInfo items get two binders, and GroupInfoSelectionMapper picks which of them draws
        // each header.
        adapter.registerOneToMany(GroupInfo.class).to(new GroupTitleAdapter(new GroupTitleAdapter.GroupToggleListener() {
            @Override
            public void onGroupToggled(final String groupName, final boolean isFolded) {
                // Expanding a header selects its group and folding it clears the selection. Either
                // way the list is requested again from page one, so group_name is added or
                // dropped.
                isGroupSelected = !isFolded;
                if (!isFolded) {
                    selectedGroupName = groupName;
                } else {
                    selectedGroupName = "";
                }
                requestTaskList(true);

            }
        }, new GroupTitleAdapter.GroupSelectListener() {
            @Override
            public void onSelectChanged(GroupInfo groupInfo) {
                // Copies the adapter's selection count into the bottom bar and enables confirm
                // when the count is above zero.
                int count = adapter.getSelectedGroupCount();
                PLog.i(TAG, "select" + groupInfo.groupName + ", current select cnt: " + count);
                SafeCollections.setText(selectedCountText, count + "");
                confirmButton.setEnabled(count > 0);
            }
        }), new BuildAggregateViewBinder(new BuildAggregateViewBinder.DetailClosedListener() {
            @Override
            public void onDetailClosed() {
                // Flags the view model so that onResume reloads the list after the detail screen
                // closes.
                viewModel.setLoadingMore(true);
            }
        })).withMapper(new GroupInfoSelectionMapper());
        adapter.register(TaskInfo.class, new TaskCardViewBinder(viewModel, new TaskCardViewBinder.OnTopChangeListener() {
            @Override
            public void onPinned(final long taskId) {
                PLog.i(TAG, "pinToTop, taskId: " + taskId);
                // Pinning is applied locally without a request: the task is removed from the view
                // model's list and the whole list is rebound.
                viewModel.removeTaskById(taskId);
                adapter.setItems(viewModel.getTaskList());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUnpinned(final long taskId) {
                PLog.i(TAG, "cancelPinToTop, taskId: " + taskId);
                // Unpinning refetches from page one, because the task's position in the list comes
                // from the server.
                requestTaskList(true);
            }
        }));
        taskList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        taskList.setAdapter(adapter);
        adapter.attachRecyclerView(taskList);
        // Counts down 24 hours (86400 × 1000 ms) with a tick every second, and each tick posts 1
        // to statusLiveData. onFinish restarts the timer, so the ticks continue until onDestroy
        // cancels it.
        refreshTimer = new CountDownTimer(86400 * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                viewModel.statusLiveData.postValue(1);
            }

            @Override
            public void onFinish() {
                refreshTimer.start();
            }
        }.start();

        // Any value from errorLiveData scrolls the list back to the top; the value itself is
        // ignored.
        viewModel.errorLiveData.observe(this, integer -> onScrollToTop(integer));
    }

    private void onScrollToTop(final Integer flag) {
        taskList.scrollToPosition(0);
    }

    /**
     * Applies a task_status_code passed in the arguments once. "finish" opens the finished tab;
     * any other nonempty code opens the unfinished tab and searches with that code. The key is
     * then removed so a later onResume does not apply it again.
     */
    public void applyArgumentStatus() {
        final Bundle arg = getArguments();
        if (arg != null) {
            final String statusCode = arg.getString("task_status_code");
            if (!TextUtils.isEmpty(statusCode)) {
                if (TextUtils.equals(statusCode, "finish")) {
                    switchTab(R.id.is_finished);
                } else {
                    switchTab(R.id.to_be_finished);
                    filterView.setFilterAndDoSearch(statusCode);
                }
                arg.remove("task_status_code");
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Rapid repeat clicks are dropped before any handling.
        if (Debounce.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.to_be_finished) {
            switchTab(R.id.to_be_finished);
        } else if (v.getId() == R.id.is_finished) {
            switchTab(R.id.is_finished);
        } else if (v.getId() == R.id.search_entry) {
            Router.build("task_search_activity").go(getContext());
        } else if (v.getId() == R.id.mall_entry) {
            Router.build("mall_task").go(getContext());
        }
    }

    @Override
    public void onRefresh() {
        refreshTaskList();
    }

    /**
     * Used for pull-to-refresh and reloads; when the filters are already loaded, this only
     * refetches the tasks.
     */
    private void refreshTaskList() {
        requestFilterAndList(true, false);
    }

    /**
     * When isNewRequest is true and the filters are ready, the filter request is skipped and tasks
     * reload from page one. Otherwise the filter tabs are fetched, and reloadTasks also requests
     * the task list, but only if filterView.isLastPage() holds.
     */
    private void requestFilterAndList(final boolean isNewRequest, final boolean reloadTasks) {
        PLog.i(TAG, "requestSortFilter start");
        if (isNewRequest && filterView.isLastPage()) {
            PLog.i(TAG, "FilterDataReady, only request task list");
            requestTaskList(true);
            return;
        }

        final Map<String, String> params = new HashMap<>();
        final String url = "/api/logistics_roubaix/task/list/page";
        HttpUtils.postWithBody(url, null, params, new EntityCallback<FilterEntity>() {
            @Override
            public void onRawData(final int errorCode, final String errorMsg) {
                super.onRawData(errorCode, errorMsg);
                // A transport failure shows an empty list as a new request, shows a toast and
                // stops the spinner; a server-level error only stops the spinner.
                showEmptyTasks(true, null, null);
                PLog.e(TAG, "requestSortFilter failure, code: " + errorCode + ", errorMsg: " + errorMsg);
                ToastUtil.showActivityRes(getActivity(), R.string.net_error_toast);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(final FilterEntity entity) {
                super.onError(entity);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(final FilterEntity entity) {
                super.onSuccess(entity);
                final FilterEntity.FilterResult result = entity.data;
                // A missing or empty pageInfoList counts as a bad result and leaves an empty list.
                if (result != null && result.pageInfoList != null && SafeCollections.size(result.pageInfoList) != 0) {
                    PLog.i(TAG, "assignment filter, result: " + result);
                    PLog.i(TAG, "requestSortFilter success.");
                    isGroupMode = result.isPoiGroup;
                    showReassignNotice(result.transTaskCount);
                    // requestTaskList reads filterView when it is called, which here is before
                    // setPageInfoList replaces the tabs.
                    if (filterView.isLastPage() && reloadTasks) {
                        requestTaskList(true);
                        filterView.setPageInfoList(result.pageInfoList, AssignmentFragment.this);
                    } else {
                        filterView.setPageInfoList(result.pageInfoList, AssignmentFragment.this);
                    }
                    // Refreshes the hint item once the tabs have changed.
                    updateHint();
                } else {
                    Logger2.log(TAG, "bad result");
                    showEmptyTasks(true, null, null);
                }
            }
        });
    }

    /**
     * The list is rebound only when viewModel.replacePageInfo reports that the stored page info
     * changed.
     */
    private void updateHint() {
        final PageInfo pageInfo = currentPageInfo();
        adapter.setPageInfo(pageInfo);
        final boolean change = viewModel.replacePageInfo(pageInfo);
        PLog.i(TAG, "hintChanged: %s", change);
        if (change) {
            adapter.setItems(viewModel.getTaskList());
            adapter.notifyDataSetChanged();
        }
    }

    private PageInfo currentPageInfo() {
        // The finished tab has no filter tabs, so a PageInfo with status "finish" is built here;
        // the unfinished tab uses the current filter tab.
        if (viewModel.listMode == R.id.is_finished) {
            PageInfo pageInfo = new PageInfo();
            pageInfo.taskStatusCode = "finish";
            return pageInfo;
        }
        return filterView.getCurPageInfo();
    }

    private void switchTab(final int id) {
        // Tapping the current tab does nothing, which avoids a refetch.
        if (id == viewModel.listMode) {
            return;
        }
        // listMode is set first because updateHint, showCachedTasks, refreshReassignNotice and the
        // requests all read it.
        viewModel.listMode = id;
        if (id == R.id.to_be_finished) {
            undoneTab.setTextColor(getResources().getColor(R.color.black_2C1F20));
            finishTab.setTextColor(getResources().getColor(R.color.color_807979));
            SafeCollections.setVisibility(undoneIndicator, View.VISIBLE);
            SafeCollections.setVisibility(finishIndicator, View.INVISIBLE);
            filterView.setVisibility(View.VISIBLE);
        } else if (id == R.id.is_finished) {
            finishTab.setTextColor(getResources().getColor(R.color.black_2C1F20));
            undoneTab.setTextColor(getResources().getColor(R.color.color_807979));
            SafeCollections.setVisibility(finishIndicator, View.VISIBLE);
            SafeCollections.setVisibility(undoneIndicator, View.INVISIBLE);
            filterView.setVisibility(View.GONE);
        }

        // Caches the list of the tab being left. Moving to finished saves it under the current
        // filter status code; moving back saves it under "finish".
        cacheTaskList(id == R.id.is_finished ? filterView.getCurTaskStatusCode() : "finish", viewModel.getTaskList());
        // The request is asynchronous, so the new tab's cached list is shown in the meantime and
        // is replaced when the response is bound.
        refreshTaskList();
        updateHint();
        showCachedTasks();
        refreshReassignNotice();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        PLog.i(TAG, "onHiddenChanged=%s", hidden);
        // When the fragment is shown again, it tracks a page view and always refetches the filters
        // (isNewRequest is false), reloading tasks once the filter is ready.
        if (!hidden) {
            EventTracker.newBuilder().op("pv").append("page_sn", String.valueOf(pageSn)).track();
            requestFilterAndList(false, true);
            updateMallEntry();
        }
    }

    private boolean isCommunityQuery() {
        // A null query field never matches.
        final String fieldCode = filterView.getCurQueryField() != null ? filterView.getCurQueryField().code : "";
        return TextUtils.equals(fieldCode, QueryFieldType.COMMUNITY.getCode());
    }

    private void requestTaskList(final boolean isNewRequest) {
        PLog.i(TAG, "requestTaskList start");

        final FilterEntity.QueryField queryField = filterView.getCurQueryField();
        final FilterEntity.PageInfo oldPageInfo = filterView.getCurPageInfo();
        // Both values are read before the request is sent, so the response is bound against the
        // filter state the request was built from. Cards may be pinned where the page supports it
        // (filterView.hasNextPage gives its isSupportTop), never on the finished tab.
        final boolean hasNextPage = filterView.hasNextPage() && viewModel.listMode != R.id.is_finished;

        if (!filterView.isLastPage()) {
            PLog.i(TAG, "filter tab is not ready");
            return;
        }

        // A new request starts at page one and clears the new-order banner and its counter.
        if (isNewRequest) {
            viewModel.pageNumber = 1;
            SafeCollections.setVisibility(newOrderBanner, View.GONE);
            updateBannerVisibility();
            viewModel.retryCount = 0;
        }

        final Map<String, Object> params = new HashMap<>();
        // group_name is sent only when grouping is on, a group is expanded with a nonempty name,
        // and the current query field is the community one.
        if (isGroupMode && isGroupSelected && !TextUtils.isEmpty(selectedGroupName) && isCommunityQuery()) {
            SafeCollections.put(params, "group_name", selectedGroupName);
        }

        // The finished tab sends only the "finish" status and no query field. The unfinished tab
        // sends the filter status and, when a query field is set, a one-element query_field_list
        // holding its code, type and desc.
        if (viewModel.listMode == (R.id.is_finished)) {
            SafeCollections.put(params, "task_status_code", "finish");
        } else {
            SafeCollections.put(params, "task_status_code", filterView.getCurTaskStatusCode());
            FilterEntity.QueryField queryField1 = filterView.getCurQueryField();
            if (queryField1 != null) {
                List<Map<String, String>> fields = new ArrayList<>();
                Map<String, String> map = new HashMap<>();
                SafeCollections.put(map, "code", queryField1.code);
                SafeCollections.put(map, "type", String.valueOf(queryField1.type));
                SafeCollections.put(map, "desc", queryField1.desc);
                fields.add(map);
                SafeCollections.put(params, "query_field_list", fields);
            }
        }
        // Example: a new request sends page_no 1; a response with data raises pageNumber to 2,
        // which the next onLoadMore then sends.
        SafeCollections.put(params, "page_no", String.valueOf(viewModel.pageNumber));
        SafeCollections.put(params, "page_size", String.valueOf(viewModel.pageSize));
        SafeCollections.put(params, "lng", String.valueOf(viewModel.offsetY));
        SafeCollections.put(params, "lat", String.valueOf(viewModel.offsetX));

        PLog.i(TAG, "query params: " + params);
        HttpUtils.postJsonObject("/api/logistics_roubaix/task/list/query", null, params,
                new EntityCallback<TaskListResponse>() {
            @Override
            public void onError(final TaskListResponse response) {
                super.onError(response);
                // Errors bind an empty result. A failed new request ends with load-more off, while
                // a failed load-more keeps it on so paging can be retried.
                showEmptyTasks(isNewRequest, oldPageInfo, queryField);
                // The response may be null here, in which case the toast and log are skipped.
                if (response != null) {
                    ToastUtil.showActivityToast(getActivity(), TextUtils.isEmpty(response.errorMsg)
                            ? getResources().getString(R.string.net_error_toast) : response.errorMsg);
                    PLog.e(TAG, "errorCode: " + response.errorCode + ", errorMsg: " + response.errorMsg);
                }
            }

            @Override
            public void onRawData(final int errorCode, final String errorMsg) {
                super.onRawData(errorCode, errorMsg);
                showEmptyTasks(isNewRequest, oldPageInfo, queryField);
                ToastUtil.showActivityRes(getActivity(), R.string.net_error_toast);
                PLog.e(TAG, "errorCode: " + errorCode + ", errorMsg: " + errorMsg);
            }

            @Override
            public void onSuccess(final TaskListResponse response) {
                super.onSuccess(response);
                PageTimeRecorderManager.getInstance().onRequestEnd(AssignmentFragment.this);
                PageTimeRecorderManager.getInstance().observeDrawEnd(AssignmentFragment.this, taskList);
                boolean realResult = true;
                TaskListResponse.TaskListData data = response.data;
                // Without data, an empty page is bound with the same load-more rule as
                // showEmptyTasks, and pageNumber stays unchanged. Only real data advances the page
                // and passes true to finishLoading.
                if (data == null) {
                    data = new TaskListResponse.TaskListData();
                    data.hasNextPage = !isNewRequest;
                    data.setTaskList(null);
                    realResult = false;
                } else {
                    viewModel.pageNumber++;
                }
                adapter.enabled = hasNextPage;
                bindTaskData(data, isNewRequest, realResult, oldPageInfo, queryField);
                // Stats from the response update the filter tabs.
                filterView.setData(data.getStatsList());
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // Stops the spinner and, for new requests, jumps back to the top.
                refreshLayout.setRefreshing(false);
                if (isNewRequest) {
                    taskList.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * Binds a page with no tasks through the same path as a real response, so load-more follows
     * !isNewRequest.
     */
    private void showEmptyTasks(boolean isNewRequest, PageInfo oldPageInfo, FilterEntity.QueryField queryField) {
        TaskListResponse.TaskListData data = new TaskListResponse.TaskListData();
        data.hasNextPage = !isNewRequest;
        data.setTaskList(null);
        bindTaskData(data, isNewRequest, false, oldPageInfo, queryField);
    }

    @Override
    public void onLoadMore() {
        // Loads the next page, using the page number left by the last response that carried data.
        requestTaskList(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the repeating timer, which would otherwise keep restarting itself.
        refreshTimer.cancel();
    }

    /**
     * True when the list holds no TaskInfo at all, for example only headers and hints, or nothing.
     */
    private boolean hasNoTasks() {
        Iterator iterator = SafeCollections.iterator(viewModel.getTaskList());
        while (iterator.hasNext()) {
            if (iterator.next() instanceof TaskInfo) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        PLog.i(TAG, "onResume, taskId: " + viewModel.getTaskId());
        // The return cases are checked in priority order, and each flag is cleared after use. A
        // closed detail screen reloads the list, a return from the transfer screen refetches
        // filters and tasks, a visited task fetches its base info, and otherwise pending arguments
        // are applied.
        if (viewModel.getLoadingMore()) {
            PLog.i(TAG, "fromBuildingAggDetailActivity");
            refreshTaskList();
            viewModel.setLoadingMore(false);
        } else if (viewModel.getRefreshing()) {
            requestFilterAndList(false, true);
            viewModel.setRefreshing(false);
        } else if (viewModel.getTaskId() != 0L) {
            // The auto-refresh flag and task id are cleared right after the fetch starts, so the
            // next resume does not repeat it; filters are then refetched without reloading tasks.
            viewModel.fetchTaskBaseInfo(taskChange -> onTaskChanged(taskChange),
                    viewModel.getAutoRefresh());
            viewModel.setAutoRefresh(false);
            viewModel.setTaskId(0L);
            requestFilterAndList(false, false);
            PLog.i(TAG, "onResume has taskId");
        } else {
            PLog.i(TAG, "onResume no taskId");
            applyArgumentStatus();
        }
        EventTracker.newBuilder().op("pv").append("page_sn", String.valueOf(pageSn)).track();
        showMallTutorial();
        updateMallEntry();
    }

    private void onTaskChanged(final Integer taskChange) {
        // -2 reloads from page one, -1 rebinds the whole list, and any other value is the adapter
        // position to redraw.
        if (NullUnboxGuard.unboxInteger(taskChange) == -2) {
            requestTaskList(true);
            return;
        }
        adapter.setItems(viewModel.getTaskList());
        if (NullUnboxGuard.unboxInteger(taskChange) == -1) {
            if (isGroupMode && isGroupSelected) {
                // If the selected group has no tasks left, the selection is cleared and the list
                // reloads without the group.
                if (hasNoTasks()) {
                    isGroupSelected = false;
                    selectedGroupName = "";
                    requestTaskList(true);
                } else {
                    // update header count
                    Iterator iterator = SafeCollections.iterator(viewModel.getTaskList());
                    while (iterator.hasNext()) {
                        Object o = iterator.next();
                        // Only the first header matching selectedGroupName loses one from
                        // groupTotal, and sortType is lowered along with it.
                        if (o instanceof GroupInfo && TextUtils.equals(((GroupInfo) o).groupName, selectedGroupName)) {
                            ((GroupInfo) o).groupTotal--;
                            sortType--;
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            adapter.notifyItemChanged(NullUnboxGuard.unboxInteger(taskChange));
        }
    }

    private void updateMergeEntry(boolean needReset) {
        // The merge entry appears only when the last new request returned group headers.
        if (SafeCollections.size(groupInfos) > 0) {
            SafeCollections.setVisibility(mergeEntry, View.VISIBLE);

            if (!isMergeMode) {
                // 非合并模式
                SafeCollections.setText(mergeText, "合并小区");
                mergeEntry.setOnClickListener(v -> onEnterMergeMode(v));
                // hideActions is static, so it applies to every GroupTitleAdapter; each change is
                // followed by a full rebind so the headers redraw.
                GroupTitleAdapter.hideActions = false;
                adapter.notifyDataSetChanged();
                SafeCollections.setVisibility(mergeBar, View.GONE);
            } else {
                SafeCollections.setText(mergeText, "退出合并");
                mergeEntry.setOnClickListener(v -> onExitMergeMode(v));
                GroupTitleAdapter.hideActions = true;
                adapter.notifyDataSetChanged();

                SafeCollections.setVisibility(mergeBar, View.VISIBLE);
                confirmButton.setOnClickListener(v -> showMergeGroupDialog(v));
            }

            // After new data, the count is read again from the adapter so the bar matches the
            // current selection.
            if (needReset) {
                int count = adapter.getSelectedGroupCount();
                PLog.i(TAG, "needReset, current select cnt: " + count);
                SafeCollections.setText(selectedCountText, count + "");
                confirmButton.setEnabled(count > 0);
            }

        } else {
            SafeCollections.setVisibility(mergeEntry, View.GONE);
            SafeCollections.setVisibility(mergeBar, View.GONE);
        }
    }

    private void onEnterMergeMode(View v) {
        isMergeMode = true;
        updateMergeEntry(false);
    }

    private void onExitMergeMode(View v) {
        isMergeMode = false;
        updateMergeEntry(false);
    }

    private void showMergeGroupDialog(View v) {
        // The names of the groups selected in the adapter are passed to the dialog.
        List<String> modes = adapter.getSelectedGroupNames();
        SelectMergeGroupDialog dialog = new SelectMergeGroupDialog();
        dialog.setSelectedNames(modes);
        dialog.show(getFragmentManager(), "SelectMergeGroupDialog");
    }

    /**
     * Builds display items from a response and merges them into the view model's list, using the
     * page info and query field captured when the request was sent. New requests rebind the whole
     * list; later pages notify only the inserted range, which viewModel.loadTasks returns as start
     * and count.
     */
    @SuppressWarnings("unchecked")
    private void bindTaskData(final TaskListResponse.TaskListData taskListData, final boolean isNewRequest,
            final boolean stopLoadMore, final PageInfo oldPageInfo, final FilterEntity.QueryField oldQueryField) {
        PLog.i(TAG, "setData, isNewRequest: " + isNewRequest + ", stopLoadMore: " + stopLoadMore);

        adapter.setPageInfo(oldPageInfo);
        adapter.setQueryField(oldQueryField);

        String queryCode = (oldQueryField == null) ? "" : oldQueryField.code;
        // A house-number query shows folded group headers only.
        if (TextUtils.equals(queryCode, QueryFieldType.HOUSE_NO.getCode())) {
            fillHouseNoItems(taskListData, isNewRequest, queryCode);
        } else {
            fillDisplayItems(taskListData, isNewRequest);
        }

        int[] range = viewModel.loadTasks(displayItems, isNewRequest);
        adapter.setItems(viewModel.getTaskList());
        if (isNewRequest) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(SafeCollections.getInt(range, 0),
                    SafeCollections.getInt(range, 1));
        }
        // The flag passed to finishLoading is the caller's realResult, which is true only when the
        // server returned data.
        adapter.finishLoading(stopLoadMore);
        adapter.setLoadMoreEnabled(taskListData.hasNextPage);
        // Refreshes the merge entry with a fresh count, since groupInfos may have changed.
        updateMergeEntry(true);
    }

    /**
     * For a new request, headers are added up to and including the one named selectedGroupName;
     * that header's isExpanded is set from isGroupSelected and its groupTotal goes to sortType.
     * Example with groups A, B and C, and B selected: A and B come first, then B's tasks, and on
     * the last page C is appended after them.
     */
    private void fillDisplayItems(final TaskListResponse.TaskListData taskListData, final boolean isNewRequest) {
        displayItems.clear();
        if (isNewRequest) {
            groupInfos.clear();
            List<Object> newItems = new ArrayList<>();
            // add group list
            Iterator iterator = SafeCollections.iterator(taskListData.getGroupList());
            while (iterator.hasNext()) {
                GroupInfo info = (GroupInfo) iterator.next();
                newItems.add(info);
                if (TextUtils.equals(selectedGroupName, info.groupName)) {
                    info.isExpanded = !isGroupSelected;
                    sortType = info.groupTotal;
                    break;
                }
            }
            displayItems.addAll(newItems);
        }

        List<GroupInfo> groupInfoList = taskListData.getGroupList();
        // Without groups, the response's tasks are shown as they are.
        if (SafeCollections.size(groupInfoList) == 0) {
            displayItems.addAll(taskListData.getTaskList());
        } else {
            // groupInfos is filled only from the first grouped response after a clear, so later
            // pages keep the original header order.
            if (SafeCollections.size(groupInfos) == 0) {
                groupInfos.addAll(groupInfoList);
            }
            // With no group expanded, the headers are shown and no tasks.
            if (!isGroupSelected) {
                displayItems.addAll(groupInfoList);
            } else {
                markGroupTasks(taskListData);
                displayItems.addAll(taskListData.getTaskList());
                // The headers after the selected one are added only on the last page, so they come
                // after all of that group's tasks.
                if (!taskListData.hasNextPage) {
                    boolean after = false;
                    Iterator iterator = SafeCollections.iterator(groupInfos);
                    while (iterator.hasNext()) {
                        GroupInfo info = (GroupInfo) iterator.next();
                        if (after) {
                            displayItems.add(info);
                        }
                        if (TextUtils.equals(info.groupName, selectedGroupName)) {
                            after = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears both lists and shows every group folded; because groupInfos is left empty, the merge
     * entry is hidden afterwards.
     */
    private void fillHouseNoItems(final TaskListResponse.TaskListData taskListData, final boolean isNewRequest,
            final String queryCode) {
        displayItems.clear();
        List<Object> newItems = new ArrayList<>();
        groupInfos.clear();
        Iterator iterator = SafeCollections.iterator(taskListData.getGroupList());
        while (iterator.hasNext()) {
            GroupInfo info = (GroupInfo) iterator.next();
            if (info != null) {
                info.isFolded = true;
            }
        }
        newItems.addAll(taskListData.getGroupList());
        displayItems.addAll(newItems);
    }

    private void markGroupTasks(TaskListResponse.TaskListData taskListData) {
        // Each task of the expanded group is marked as underHeader, gets isShowTransCommunity from
        // filterView.hasPrevPage() and is given the selected group name.
        final boolean isShowTransCommunity = filterView.hasPrevPage();
        Iterator iterator = SafeCollections.iterator(taskListData.getTaskList());
        while (iterator.hasNext()) {
            TaskInfo info = (TaskInfo) iterator.next();
            info.underHeader = true;
            info.isShowTransCommunity = isShowTransCommunity;
            info.groupName = selectedGroupName;
        }
    }

    /**
     * Skipped when the A/B flag is on, or when the key is empty or the literal "null". Saving a
     * non-"finish" key first drops the other non-"finish" keys, so the cache holds at most
     * "finish" plus one status. The list is copied, so later changes to the live list do not alter
     * the snapshot.
     */
    private void cacheTaskList(String key, List<?> list) {
        if (AbTestManager.getBoolean("ab_wait_rm_assignment_cache_12500", false)) {
            return;
        }
        if (TextUtils.isEmpty(key) || TextUtils.equals("null", key)) {
            return;
        }
        if (!SafeCollections.safeEquals("finish", key)) { // 待配送默认存两个tab
            Iterator<String> mapKeys = cachedTaskLists.keySet().iterator();
            while (mapKeys.hasNext()) {
                String mapKey = mapKeys.next();
                if (!SafeCollections.safeEquals("finish", mapKey)) {
                    mapKeys.remove(); // 待配送只保留已完成
                }
            }
        }
        SafeCollections.put(cachedTaskLists, key, new ArrayList<>(list));
    }

    private void showCachedTasks() {
        if (AbTestManager.getBoolean("ab_wait_rm_assignment_cache_12500", false)) {
            return;
        }
        String statusCode;
        if (viewModel.listMode == R.id.is_finished) {
            statusCode = "finish";
        } else {
            statusCode = filterView.getCurTaskStatusCode();
        }

        PLog.i(TAG, "tempShowCacheData, " + statusCode);
        // A cached list is shown with loading finished and load-more off until the real response
        // is bound.
        if (cachedTaskLists.containsKey(statusCode) && SafeCollections.get(cachedTaskLists, statusCode) != null) {
            adapter.setItems(SafeCollections.get(cachedTaskLists, statusCode));
            adapter.notifyDataSetChanged();
            adapter.finishLoading(true);
            adapter.setLoadMoreEnabled(false);
        }
    }

    /**
     * Applies any task_status_code that is still in the arguments.
     */
    public void onFilterStatus(final String status) {
        applyArgumentStatus();
    }

    @Override
    public void onAction() {
        PLog.i(TAG, "filterChange");
        requestTaskList(true);
        updateHint();
    }

    private void showMallTutorial() {
        // Shown only when the stored flag is set and the A/B flag, which defaults to true, allows
        // it.
        if (!UserPrefs.isShowBuildingAgg()) {
            return;
        }
        if (!AbTestManager.getBoolean("ab_show_more_operate_15200", true)) {
            return;
        }
        try {
            Activity activity = getActivity();
            // The image covers the whole window through the decor view and is removed when tapped.
            View decorView = activity.getWindow().getDecorView();
            if (decorView instanceof FrameLayout) {
                FrameLayout rootView = (FrameLayout) decorView;
                TutorialImageView iv = new TutorialImageView(activity);
                rootView.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                iv.setScaleType(scaleType);
                iv.setVisibility(View.VISIBLE);
                // click to close
                iv.setOnClickListener(v -> rootView.removeView(iv));
                Glide.with(activity)
                        .load("https://images.example/tutorial/more_operate.png")
                        .into(iv);
            }
        } catch (Exception e) {
            // Failures are logged, and the finally block clears the stored flag, so later resumes
            // skip the overlay.
            PLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            // ensure one time
            UserPrefs.setShowBuildingAgg(false);
        }
    }

    private void updateMallEntry() {
        // Only mall accounts see the entry and fetch its badge; other accounts hide both.
        if (AppContext.getInstance().getAccountManager().isMallAccount()) {
            mallEntry.setOnClickListener(this);
            mallEntry.setVisibility(View.VISIBLE);
            refreshMallDotCount();
        } else {
            mallEntry.setVisibility(View.GONE);
            mallBadge.setVisibility(View.GONE);
        }
    }

    private void refreshMallDotCount() {
        final Map<String, String> params = new HashMap<>();
        // Badge rules: overCount shows "9+", a positive count shows the number, and anything else
        // hides the badge. Transport failures are only logged, and an unsuccessful response leaves
        // the badge unchanged.
        HttpUtils.postWithBody("/api/logistics_roubaix/kiana/mall/delivery/attention/count", null, params,
                new ParsedCallback<CountResponse>() {
            @Override
            public void onRawResult(int errorCode, String errorMsg) {
                PLog.e(TAG, "refreshMallDotCnt, code: " + errorCode + ", errorMsg: " + errorMsg);
            }

            @Override
            public void onResult(int errorCode, CountResponse response) {
                if (response != null && response.success) {
                    if (response.result != null) {
                        if (response.result.overCount) {
                            SafeCollections.setText(mallBadge, "9+");
                            mallBadge.setVisibility(View.VISIBLE);
                        } else if (response.result.count > 0) {
                            SafeCollections.setText(mallBadge, "" + response.result.count);
                            mallBadge.setVisibility(View.VISIBLE);
                        } else {
                            mallBadge.setVisibility(View.GONE);
                        }
                    } else {
                        mallBadge.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public int getTopMarginViewId() {
        return R.id.to_be_finished;
    }

    @Override
    public boolean isPageTimeEnabled() {
        return true;
    }

    @Override
    public String getName2() {
        return "task";
    }
}
