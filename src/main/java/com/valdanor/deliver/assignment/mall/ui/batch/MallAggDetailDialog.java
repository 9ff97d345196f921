/*
 * Shows the tasks of one aggregate in a scrollable list and lets the user pick receipt numbers, up
 * to a ceiling, before confirming. setData must run first: it stores the aggregate, the callback
 * and the presenter, marks tasks already held by the group as selected, and computes the ceiling.
 * createView binds the aggregate's task list to a LoadMoreAdapter through a card binder whose
 * callbacks refresh the "selected" label and remember a detail click. On the next resume that task
 * is fetched again and dropped from the list if its status changed. Selection state lives in
 * aggregate.result and is shared by the cards, the select-all button and the label.
 */
package com.valdanor.deliver.assignment.mall.ui.batch;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.AggDetailResponse;
import com.valdanor.deliver.assignment.entity.AggListResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse2;
import com.valdanor.deliver.assignment.entity.TaskDetailResponse;
import com.valdanor.deliver.assignment.mall.aggcard.MallTaskCardBinder;
import com.valdanor.deliver.assignment.mall.aggcard.TaskCardOperate;
import com.valdanor.deliver.assignment.mall.config.MallConfig;
import com.valdanor.deliver.assignment.mall.presenter.MallTaskAggPresenter;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.adapter.LoadMoreAdapter;
import com.valdanor.foundation.uikit.dialog.DeliverBaseDialog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class MallAggDetailDialog extends DeliverBaseDialog {
    private ImageView closeButton;
    private RecyclerView recyclerView;
    private LoadMoreAdapter adapter;
    private ImageView selectAllButton;
    private TextView selectedCountText;
    /**
     * Source of the task list and the selection state; each read here treats a null aggregate or a
     * null result as an empty list.
     */
    private AggDetailResponse aggregate;
    private MallCheckWeightCallback callback;
    private MallTaskAggPresenter availableCountProvider;
    private TextView confirmButton;
    /**
     * Set by a card's detail click and consumed once by requestClickedTaskDetail on the next
     * resume.
     */
    private AggDetailResponse.TaskAggDetail clickedTask;
    /**
     * Selection ceiling for this dialog, computed in setData; it stays 0 when no group or provider
     * was passed, which makes the available count 0.
     */
    private int availableSize = 0;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View rootView = layoutInflater.inflate(R.layout.mall_agg_detail_dialog, viewGroup, false);
        closeButton = rootView.findViewById(R.id.assignment_iv_close_dialog);
        closeButton.setOnClickListener(this::onCloseClicked);
        recyclerView = rootView.findViewById(R.id.mall_agg_detail_popup_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new LoadMoreAdapter();
        recyclerView.setAdapter(adapter);
        // Caps the list height only when the display height is known and the A/B flag, default
        // true, is on; otherwise the layout's own height applies.
        if (ScreenUtil.getDisplayHeight() > 0 && AbTestManager.getBoolean("fix_mall_agg_detail_dialog_14600", true)) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
            // For a 2000 px display at density 3: 1600 - 336 = 1264 px. A non-positive result
            // falls back to 300 dp.
            int realHeight = (int) (ScreenUtil.getDisplayHeight() * 0.8) - ScreenUtil.dip2px(112.0F);
            params.height = realHeight > 0 ? realHeight : ScreenUtil.dip2px(300.0F);
            recyclerView.setLayoutParams(params);
        }
        // The card callbacks tie each card to this dialog: a toggle refreshes the label, a detail
        // click is stored for onResume, and the free count caps further picks.
        MallTaskCardBinder aggCardBinder = new MallTaskCardBinder(new TaskCardOperate() {
            @Override
            public void onReceiptSnSelected(String receiptSn) {
                PLog.i("PreviewPackagesDialog", "onSelectChanged receiptSn: " + receiptSn);
                refreshSelectionView();
            }

            @Override
            public void onDetailClick(AggDetailResponse.TaskAggDetail task) {
                clickedTask = task;
            }

            @Override
            public int getAvailableSize() {
                return MallAggDetailDialog.this.getAvailableCount();
            }
        });
        adapter.register(AggDetailResponse.TaskAggDetail.class, aggCardBinder);
        // Tasks are read into the adapter only here, so data set after the view is created is not
        // shown. Load-more is turned off because the whole list is already present.
        if (SafeCollections.size(getTaskList()) > 0) {
            adapter.setItems(getTaskList());
            adapter.notifyDataSetChanged();
            adapter.setLoadMoreEnabled(false);
        }
        selectAllButton = rootView.findViewById(R.id.mall_agg_detail_popup_select_all);
        confirmButton = rootView.findViewById(R.id.mall_agg_detail_popup_done);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm reports the current selected receipt numbers before dismissing; closing
                // through the close icon skips the callback.
                if (callback != null) {
                    callback.onListChanged(getSelectedReceiptSns());
                }
                MallAggDetailDialog.this.dismissAllowingStateLoss();
            }
        });
        selectedCountText = rootView.findViewById(R.id.tv_selected_count);
        refreshSelectionView();
        return rootView;
    }

    private void onCloseClicked(View v) {
        dismissAllowingStateLoss();
    }

    private int getAvailableCount() {
        if (aggregate == null || aggregate.result == null) {
            return 0;
        }
        // Ceiling minus what is already selected, never below zero. For example, a ceiling of 8
        // with 6 selected leaves 2, and with 9 selected it leaves 0.
        return Math.max(0, availableSize - SafeCollections.size(aggregate.result.getSelectedReceiptSns()));
    }

    /**
     * The empty list returned for missing data is new on each call, so edits to it are not kept.
     */
    public List<AggDetailResponse.TaskAggDetail> getTaskList() {
        if (aggregate == null || aggregate.result == null) {
            return new ArrayList<>();
        }
        return aggregate.result.getTaskAggDetailList();
    }

    public List<String> getSelectedReceiptSns() {
        if (aggregate == null || aggregate.result == null) {
            return new ArrayList<>();
        }
        return aggregate.result.getSelectedReceiptSns();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the task whose detail was opened, since its state may have changed while the
        // dialog was in the background.
        requestClickedTaskDetail();
    }

    public void requestClickedTaskDetail() {
        AggDetailResponse.TaskAggDetail task = clickedTask;
        if (task == null) {
            PLog.i("PreviewPackagesDialog", "mClickedTask is null, skip");
            return;
        }
        // Cleared before the request so that each detail click triggers at most one fetch.
        clickedTask = null;
        PLog.i("PreviewPackagesDialog", "onResume, mClickedTaskAggDetail: " + task.receiptSn +
                ", showStatusDes: " + task.showStatusDesc);
        Map<String, Object> param = new HashMap<>();
        SafeCollections.put(param, "branch_id", task.branchId);
        SafeCollections.put(param, "receipt_sn", task.receiptSn);
        HttpUtils.postJsonObject("/api/logistics_roubaix/kiana/mall/delivery/single/task", "requestSingleTask", param,
                new EntityCallback<TaskDetailResponse>() {
                    @Override
                    public void onSuccess(TaskDetailResponse response) {
                        super.onSuccess(response);
                        // Only a successful response with a result can change the list; any other
                        // response is logged.
                        if (response.success && response.result != null) {
                            changeClickedTask(response.result, task);
                        } else {
                            PLog.w("PreviewPackagesDialog", "requestSingleTask success: " + response.success
                                    + ", errorMsg:" + response.errorMsg + ", errorCode: " + response.errorCode);
                        }
                    }

                    @Override
                    public void onError(TaskDetailResponse response) {
                        super.onError(response);
                        if (response == null) {
                            PLog.i("PreviewPackagesDialog", "response is null");
                            return;
                        }
                        PLog.i("PreviewPackagesDialog", "errorCode: " + response.errorCode
                                + ", errorMsg: " + response.errorMsg);
                    }

                    @Override
                    public void onRawData(int statusCode, String rawData) {
                        super.onRawData(statusCode, rawData);
                        PLog.i("PreviewPackagesDialog", "errorCode: " + statusCode + ", errorMsg: " + rawData);
                    }
                });
    }

    /**
     * Acts only when the fetched task has the same receipt number as the clicked one and its
     * showStatus has changed. It removes the task from the list, tells the callback, and refreshes
     * the label.
     */
    private void changeClickedTask(TaskListResponse2.TaskDetail currentTask, AggDetailResponse.TaskAggDetail mClickedTask) {
        try {
            PLog.i("PreviewPackagesDialog", "mClickedTask.receiptSn: " + mClickedTask.receiptSn
                    + ", receiptSn: " + currentTask.receiptSn
                    + ", mClickedTask.showStatus: " + mClickedTask.showStatus
                    + ", currentTask.showStatus: " + currentTask.showStatus);
            if (!TextUtils.equals(mClickedTask.receiptSn, currentTask.receiptSn)) {
                return;
            }
            if (mClickedTask.showStatus != currentTask.showStatus) {
                List<AggDetailResponse.TaskAggDetail> taskList = getTaskList();
                // The removal depends on how TaskAggDetail compares for equality; if nothing is
                // removed, the list is still rebound and the callback still fires.
                boolean bRm = taskList.remove(mClickedTask);
                PLog.i("PreviewPackagesDialog", "changeClickedTask, bRm: " + bRm);
                adapter.setItems(taskList);
                adapter.notifyDataSetChanged();
                if (callback != null) {
                    callback.onItemSelected(mClickedTask);
                }
                refreshSelectionView();
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so a bad response leaves the list
            // unchanged.
            PLog.i("PreviewPackagesDialog", Log.getStackTraceString(e));
        }

    }

    public void refreshSelectionView() {
        try {
            // With a null aggregate, this throws; the catch logs it and leaves the label text
            // unchanged, while the button code below still runs.
            AggDetailResponse.AggDetailListEntity result = aggregate.result;
            // The fixed prefix is two characters, so the colour span starts at index 2 and covers
            // the selected count. For "已选3/10", it colours only the "3"; for "已选12/20", it colours
            // "12".
            String selectTitle = String.format("已选%d/%d", result.getSelectedReceiptSns().size(),
                    getTaskList().size());
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(selectTitle);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFFF7300"));
            stringBuilder.setSpan(colorSpan, 2, 2 + String.valueOf(result.getSelectedReceiptSns().size()).length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            selectedCountText.setText(stringBuilder);
        } catch (Exception e) {
            PLog.e("PreviewPackagesDialog", Log.getStackTraceString(e));
        }

        // The button shows selected only when the result reports that every task is selected.
        boolean newSelected = aggregate != null && aggregate.result != null
                ? aggregate.result.isAllSelected() : false;
        selectAllButton.setSelected(newSelected);
        // The listener is set again on every refresh and replaces the previous one.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a presenter as well as data, even though the count comes from
                // availableSize.
                if (aggregate != null && aggregate.result != null && availableCountProvider != null) {
                    PLog.i("PreviewPackagesDialog", "do select all");
                    boolean hasAllSelected = aggregate.result.isAllSelected();
                    int currentAvaSize = getAvailableCount();
                    // Toggles: when every task is already selected, it deselects them; otherwise
                    // it selects up to the currently free count.
                    int selectAns = aggregate.result.selectTasks(!hasAllSelected, currentAvaSize);

                    PLog.i("PreviewPackagesDialog", "hasAllSelected_1: " + hasAllSelected
                            + ", currentAvaSize: " + currentAvaSize + ", selectAns: " + selectAns);
                    // 200: the selection hit the upper limit
                    if (selectAns == 200) {
                        ToastUtil.showTextInContext(getContext(), MallConfig.getUpperLimitMessage());
                    }
                    refreshSelectionView();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Must be called before the view is created. The presenter and the group together set the
     * ceiling, and the group's receipt numbers preselect the matching tasks.
     */
    public void setData(AggDetailResponse aggregate, AggListResponse.AggTaskGroup aggTaskGroup, MallCheckWeightCallback callback, MallTaskAggPresenter availableCountProvider) {
        this.aggregate = aggregate;
        this.callback = callback;
        this.availableCountProvider = availableCountProvider;
        if (aggTaskGroup != null) {
            if (SafeCollections.size(getTaskList()) > 0) {
                LinkedHashSet<String> selectedSet = aggTaskGroup.getReceiptSnSet();
                if (availableCountProvider != null) {
                    // A presenter with 5 remaining and a group holding 3 receipt numbers gives a
                    // ceiling of 8, so those 3 preselected tasks still leave 5 free.
                    availableSize = availableCountProvider.getRemainingSize() + selectedSet.size();
                }
                PLog.i("PreviewPackagesDialog", "setData, selectedSet: " + selectedSet + ", mDialogInnerAvailableSize: " + availableSize);
                Iterator<AggDetailResponse.TaskAggDetail> it = SafeCollections.iterator(getTaskList());
                while (it.hasNext()) {
                    AggDetailResponse.TaskAggDetail item = it.next();
                    // Only sets selected to true, never clears it; null items and receipt numbers
                    // outside the group are left as they are.
                    if (item != null && selectedSet.contains(item.receiptSn)) {
                        item.selected = true;
                    }
                }

            }
        }
    }
}
