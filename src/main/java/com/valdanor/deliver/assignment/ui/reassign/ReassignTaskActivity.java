/*
 * Shows a paged, pull-to-refresh list of tasks that can be reassigned. The presenter loads the
 * pages and reports back through onListLoaded or onLoadFinished. A refresh replaces the shared
 * tasks list and a load-more appends to it, and the adapter is always given that same list. When a
 * row reports a reassignment, the matching task is removed by taskId and the empty hint is
 * updated. A CountDownTimer posts to the view model every second, and the same view model is
 * handed to the row binder. onDestroy cancels the timer.
 */
package com.valdanor.deliver.assignment.ui.reassign;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.adapter2.ReassignAdapter;
import com.valdanor.deliver.assignment.entity.TaskListResponse.TaskInfo;
import com.valdanor.deliver.assignment.entity.TaskListResponse.TaskListData;
import com.valdanor.deliver.assignment.viewmodel.ReassignPresenter;
import com.valdanor.deliver.assignment.viewmodel.ReassignViewModel;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReassignTaskActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
    ReassignPresenter.ReassignCallback, LoadMoreAdapter.OnLoadMoreListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LoadMoreAdapter adapter;
    private CountDownTimer countDownTimer;
    private ReassignPresenter taskPresenter;
    private ReassignViewModel reassignViewModel;
    private View emptyView;
    /**
     * Backing list that the adapter receives through setItems. It holds Object, so the removal
     * loop skips any entry that is not a TaskInfo.
     */
    private List<Object> tasks = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_reassign_task;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.rl_root;
    }

    @Override
    public void initViews() {
        // The view model is scoped to this activity. It must exist before the adapter is
        // registered, because ReassignAdapter is built with it.
        reassignViewModel = ViewModelProviders.of(this).get(ReassignViewModel.class);
        emptyView = findViewById(R.id.tv_pin_empty_hint);
        refreshLayout = findViewById(R.id.srl_pin);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = findViewById(R.id.rv_pin_list);
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        taskPresenter = new ReassignPresenter();
        // The callback is set before the first refresh so that the first page's result reaches
        // this activity.
        taskPresenter.setCallback(this);
        adapter = new LoadMoreAdapter();
        adapter.setLoadMoreListener(this);
        adapter.register(TaskInfo.class, new ReassignAdapter(reassignViewModel, new ReassignAdapter.OnReassignListener() {
            @Override
            public void onReassign(TaskInfo task) {
                PLog.i("ReassignTaskActivity", "onItemRemove: " + task.taskId);
                // Removes only the first task whose taskId matches, then stops. If no task
                // matches, the list and adapter stay unchanged.
                Iterator iterator = SafeCollections.iterator(tasks);
                while (iterator.hasNext()) {
                    Object data = iterator.next();
                    if (!(data instanceof TaskInfo)) continue;
                    if (((TaskInfo) data).taskId == task.taskId) {
                        iterator.remove();
                        // Hands the shortened list back to the adapter before notifying, so the
                        // adapter's items match tasks.
                        adapter.setItems(tasks);
                        notifyDataSetChangedSafely();
                        updateEmptyView();
                        PLog.i("ReassignTaskActivity", "found rm reassign taskId: " + task.taskId);
                        break;
                    }
                }
            }
        }));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item except adapter position 0 gets an 8dp top offset, giving gaps between
                // rows but none above the first row. A view with no position (-1) also gets the
                // offset.
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = ScreenUtil.dip2px(8.0f);
                }
            }
        });
        adapter.attachRecyclerView(recyclerView);
        // Initial load, which goes through the same path as a pull-to-refresh.
        taskPresenter.refresh();
        // Ticks every second and restarts itself when the day-long countdown ends
        countDownTimer = new CountDownTimer(DateUtils.DAY_IN_MILLIS, DateUtils.SECOND_IN_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The posted value is always 1, so the tick itself is the signal. postValue lets
                // the timer thread hand the value to main-thread observers.
                reassignViewModel.resultLiveData.postValue(1);
            }

            @Override
            public void onFinish() {
                // Restarting from onFinish makes the countdown run indefinitely, until onDestroy
                // cancels it.
                countDownTimer.start();
            }
        }.start();
    }

    private void onBackClick(View view) {
        finish();
    }

    // Notifies the adapter, deferring the call while the RecyclerView is computing its layout
    public final void notifyDataSetChangedSafely() {
        // Notifying while the RecyclerView computes layout raises an exception, so the call is
        // posted to run after the layout pass. Both paths also catch and log any exception instead
        // of crashing.
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    PLog.i("ReassignTaskActivity", "notifyDataSetChangedSafely, post notify");
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        PLog.i("ReassignTaskActivity", Log.getStackTraceString(e));
                    }
                }
            });
        } else {
            PLog.i("ReassignTaskActivity", "notifyDataSetChangedSafely, direct notify");
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                PLog.i("ReassignTaskActivity", Log.getStackTraceString(e));
            }
        }

    }

    @Override
    public void onRefresh() {
        taskPresenter.refresh();
    }

    @Override
    public void onLoadMore() {
        taskPresenter.loadMore();
    }

    @Override
    public void onListLoaded(TaskListData taskListData, boolean fromRefresh) {
        // A refresh clears the list first, and any other load appends. For example, a 10-item page
        // followed by a 10-item load-more yields 20 tasks.
        if (fromRefresh) {
            tasks.clear();
        }
        tasks.addAll(taskListData.getTaskList());
        adapter.setItems(tasks);
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        // Load-more turns off once the server reports no next page, so onLoadMore stops firing.
        adapter.setLoadMoreEnabled(taskListData.hasNextPage);
        adapter.finishLoading(true);
        updateEmptyView();
    }

    @Override
    public void onLoadFinished(boolean fromRefresh) {
        // The list is left as it was; this only ends the loading state, stops the refresh spinner
        // and re-evaluates the empty hint.
        adapter.finishLoading(false);
        refreshLayout.setRefreshing(false);
        updateEmptyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this cancel, onFinish would keep restarting the timer and posting to the view
        // model after the activity is gone.
        countDownTimer.cancel();
    }

    // Shows the empty hint when there are no tasks
    private void updateEmptyView() {
        if (SafeCollections.size(tasks) == 0) {
            SafeCollections.setVisibility(emptyView, View.VISIBLE);
        } else {
            SafeCollections.setVisibility(emptyView, View.GONE);
        }
    }
}
