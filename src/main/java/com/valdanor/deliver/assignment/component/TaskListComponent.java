/*
 * Drives one task list screen. The constructor builds the list adapter and a one-day ticking timer
 * and hooks up pull-to-refresh, all from views looked up in the activity, so the activity's layout
 * must already be set. Loads go through the presenter. Each result is tagged by filterTasks and
 * handed to the activity-scoped view model, and then the adapter takes the view model's list and
 * is notified of either a full change or an inserted range. The empty view, any caller callback
 * and the group listener are updated after that. onResume and onPause start and stop the timer,
 * and onResume also applies a pending single-task update that was recorded in the view model.
 */
package com.valdanor.deliver.assignment.component;

import android.arch.lifecycle.ViewModelProviders;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter.FilterAdapter;
import com.valdanor.deliver.assignment.adapter2.TaskCardViewBinder;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.viewmodel.AssignmentViewModel;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class TaskListComponent implements SwipeRefreshLayout.OnRefreshListener {

    private BaseActivity activity;

    private TaskFilter taskFilter;
    private TaskListPresenter loader;
    private AssignmentViewModel viewModel;

    private FilterAdapter adapter;
    private RecyclerView recyclerView;
    private CountDownTimer refreshTimer;
    private SwipeRefreshLayout swipeRefresh;
    private TaskListCallback listener;
    private FrameLayout emptyView;

    public TaskListComponent(BaseActivity activity, TaskFilter filter, TaskListCallback callback) {
        this.activity = activity;
        taskFilter = filter;
        loader = new TaskListPresenter(filter, activity);
        // The view model is scoped to the activity, so other components in the same activity share
        // this view model and its task list.
        viewModel = ViewModelProviders.of(activity).get(AssignmentViewModel.class);
        // Must run after viewModel is assigned, because the card binder created in setupList
        // receives viewModel.
        setupList();
        setupTimer();
        swipeRefresh = activity.findViewById(R.id.refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        listener = callback;
        emptyView = activity.findViewById(R.id.empty_view);
    }

    public void onResume() {
        startTimer();
        // A non-zero task id marks a pending task update. The id and the auto-refresh flag are
        // read once and then reset, so the next resume does not fetch again.
        if (viewModel.getTaskId() != 0) {
            PLog.i("TaskListComponent", "onResume has taskId: " + viewModel.getTaskId());
            viewModel.fetchTaskBaseInfo(integer -> onTaskUpdated(integer), viewModel.getAutoRefresh());
            viewModel.setAutoRefresh(false);
            viewModel.setTaskId(0);
        }
    }

    // -2 reloads the whole list, -1 means the whole list changed, anything else is the changed position
    private void onTaskUpdated(@Nullable Integer position) {
        if (NullUnboxGuard.unboxInteger(position) == -2) {
            refresh(true);
        } else {
            // The adapter takes the view model's current list before either notify call, so rows
            // rebind against the updated data.
            adapter.setItems(viewModel.getTaskList());
            if (NullUnboxGuard.unboxInteger(position) == -1) {
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onListRefreshed();
                }
            } else {
                // For example, a position of 3 rebinds only row 3 and does not notify the
                // listener.
                adapter.notifyItemChanged(NullUnboxGuard.unboxInteger(position));
            }
        }
    }

    public void onPause() {
        stopTimer();
    }

    private void setupList() {
        adapter = new FilterAdapter();
        // Pin controls are enabled only for filters that allow pinning.
        adapter.enabled = taskFilter.isPinnable();
        // The activity must implement the load-more listener, otherwise this cast throws
        // ClassCastException.
        adapter.setLoadMoreListener((LoadMoreAdapter.OnLoadMoreListener) activity);
        adapter.register(TaskListResponse.TaskInfo.class, new TaskCardViewBinder(viewModel, new TaskCardViewBinder.OnTopChangeListener() {
            @Override
            public void onPinned(long taskId) {
                PLog.i("TaskListComponent", "pinToTop, taskId: " + taskId);
                // Pinning removes the task from this list locally and rebinds everything, while
                // unpinning forces a full reload from the presenter.
                viewModel.removeTaskById(taskId);
                adapter.setItems(viewModel.getTaskList());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUnpinned(long taskId) {
                PLog.i("TaskListComponent", "cancelPinToTop, taskId: " + taskId);
                refresh(true);
            }
        }));
        recyclerView = activity.findViewById(R.id.underway_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.attachRecyclerView(recyclerView);
    }

    // Ticks every second for a day and then restarts itself, posting to the status data on each tick
    private void setupTimer() {
        // 60 * 60 * 24 * 1000 = 86,400,000 ms, so with a 1000 ms interval the timer ticks about
        // 86,400 times before onFinish restarts it.
        final long duration24 = 60 * 60 * 24 * 1000L;
        refreshTimer = new CountDownTimer(duration24, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // LiveData.postValue delivers the value on the main thread, and several posts made
                // before delivery collapse into one.
                viewModel.statusLiveData.postValue(1);
            }

            @Override
            public void onFinish() {
                refreshTimer.start();
            }
        };
    }

    public void startTimer() {
        // onResume starts the timer and onPause cancels it, so ticks happen only while the screen
        // is resumed.
        refreshTimer.start();
    }

    public void stopTimer() {
        refreshTimer.cancel();
    }

    public void refresh(boolean force) {
        // With no callback, only the adapter, the empty view and the group listener react to the
        // result.
        loadTasks(force, null);
    }

    public void loadTasks(boolean force, @Nullable TaskListPresenter.ResultCallback callback) {
        // The keyword is read when the load starts, not when the result arrives.
        String keyword = taskFilter.getKeyword();
        loader.loadTasks(force, new TaskListPresenter.ResultCallback() {
            @Override
            public void onResult(TaskListResponse.TaskListData data, boolean refresh, boolean hasNext) {
                List filteredTasks = filterTasks(data, keyword);
                // The returned array supplies the positionStart and itemCount used for
                // notifyItemRangeInserted when the result is not a refresh.
                int[] range = viewModel.loadTasks(filteredTasks, refresh);
                adapter.setItems(viewModel.getTaskList());
                if (refresh) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemRangeInserted(SafeCollections.get(range, 0), SafeCollections.get(range, 1));
                }
                adapter.finishLoading(hasNext);
                adapter.hasNextPage = data.hasNextPage;

                // The empty view follows the view model's whole list rather than this page, so an
                // empty later page still leaves earlier tasks on screen.
                emptyView.setVisibility(SafeCollections.size((List) viewModel.getTaskList()) == 0 ? View.VISIBLE : View.GONE);
                if (callback != null) {
                    callback.onResult(data, refresh, hasNext);
                }
                if (listener != null) {
                    // The listener receives the first group of the response, or null when the
                    // response has no groups.
                    if (SafeCollections.size(data.getGroupList()) != 0) {
                        listener.onGroupSelected(SafeCollections.get(data.getGroupList(), 0));
                    } else {
                        listener.onGroupSelected(null);
                    }
                }
            }

            @Override
            public void onFinish() {
                // onRefresh relies on this forwarding to stop the pull-to-refresh spinner.
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    // Marks the tasks as coming from another community when the filter asks for it
    private List<?> filterTasks(TaskListResponse.TaskListData data, String keyword) {
        // Tasks are flagged in place, so the objects returned by the presenter carry the flag
        // themselves. The returned list holds every task, null entries included, because nulls are
        // skipped only while flagging.
        List taskList = new ArrayList();
        for (int i = 0; i < SafeCollections.size(data.getTaskList()); i++) {
            TaskListResponse.TaskInfo task = SafeCollections.get(data.getTaskList(), i);
            if (task != null) {
                if (taskFilter.isShowTransCommunity()) {
                    task.isShowTransCommunity = true;
                    task.groupName = taskFilter.getGroupName();
                }
            }
        }
        taskList.addAll(data.getTaskList());
        return taskList;
    }

    @Override
    public void onRefresh() {
        // A forced load. Only onFinish is overridden, so ResultCallback's onResult must have a
        // default body for this anonymous class to compile.
        loadTasks(true, new TaskListPresenter.ResultCallback() {
            @Override
            public void onFinish() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * The host implements this to learn which group the latest result reports and when the list
     * was fully rebound after a task update.
     */
    public interface TaskListCallback {
        void onGroupSelected(TaskListResponse.GroupInfo groupInfo);

        void onListRefreshed();
    }
}
