/*
 * Loads the mall delivery task list page by page for the status chosen in mallFilter, and
 * refreshes a single clicked task in place. loadTasks posts the status, page and size. On success
 * it advances pageIndex and hands the page to handleResult; each failure path falls back to
 * showEmpty, and completion tells the listener the request finished. For a single row, the caller
 * first records the task and its list position with setClickedTask, then calls requestSingleTask.
 * handleTaskChanged then either removes the row or swaps in the fresh copy and notifies the
 * listener, and the request's completion clears the recorded task.
 */
package com.valdanor.deliver.assignment.mall.presenter2;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.entity.TaskDetailResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse2;
import com.valdanor.deliver.assignment.entity.TaskListResponse2.TaskDetail;
import com.valdanor.deliver.assignment.mall.constant.TaskStatus;
import com.valdanor.deliver.assignment.mall.ui.MallAssignmentActivity;
import com.valdanor.deliver.assignment.mall.ui.TaskStatusProvider;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;

import java.util.HashMap;

public class MallPresenter extends BasePresenter {

    private static final String TAG = "Mall.MallPresenter";
    private static final String MALL_TASK_LIST_PATH = "/api/logistics_roubaix/kiana/mall/delivery/task/list";
    private static final String MALL_SINGLE_TASK_PATH = "/api/logistics_roubaix/kiana/mall/delivery/single/task";
    private static final String REQUEST_SINGLE_TASK = "requestSingleTask";

    /**
     * Cast to FragmentActivity for toasts in the error callbacks, so it must be a FragmentActivity
     * instance.
     */
    private Context context;
    private TaskStatusProvider mallFilter;

    private TaskDetail clickedTask;
    /**
     * -1 means no row is recorded; set together with clickedTask by setClickedTask.
     */
    private int clickedPosition = -1;

    public MallPresenter(Context context, TaskStatusProvider mallFilter, DataListener listener) {
        super();
        this.context = context;
        this.mallFilter = mallFilter;
        this.listener = listener;
    }

    public void loadTasks(boolean isNewRequest) {
        if (isNewRequest) {
            // Only a new request restarts at page 1; a load-more reuses the pageIndex left by the
            // last successful page.
            pageIndex = 1;
        }

        HashMap<String, Object> jsonBody = new HashMap<>();
        SafeCollections.put(jsonBody, "show_status", mallFilter.getCurrentTaskStatus());
        SafeCollections.put(jsonBody, "page", pageIndex);
        SafeCollections.put(jsonBody, "size", pageSize);
        PLog.i(TAG, "query params: " + jsonBody + ", isNewRequest: " + isNewRequest);

        HttpUtils.postJsonObject(MALL_TASK_LIST_PATH, null, jsonBody, new EntityCallback<TaskListResponse2>() {
            @Override
            public void onSuccess(TaskListResponse2 baseEntity) {
                handleSuccess(baseEntity);
            }

            @Override
            public void onError(TaskListResponse2 baseEntity) {
                handleError(baseEntity);
            }

            public void handleSuccess(TaskListResponse2 response) {
                super.onSuccess(response);
                if (response.success && response.result != null) {
                    // pageIndex advances only here, so a failed page is requested again with the
                    // same index on the next load-more.
                    pageIndex++;
                    handleResult(response.result, isNewRequest, true);
                } else {
                    PLog.e(TAG, "onResponseSuccess errorCode: " + response.errorCode + ", errorMsg: " + response.errorMsg);
                    // A success response without a result is treated like an empty page rather
                    // than an error, so no toast is shown.
                    showEmpty(isNewRequest);
                }
            }

            public void handleError(TaskListResponse2 response) {
                super.onError(response);
                showEmpty(isNewRequest);
                if (response != null) {
                    // Falls back to the generic network error text when the server gave no
                    // message.
                    ToastUtil.showActivityToast((FragmentActivity) context, TextUtils.isEmpty(response.errorMsg) ? context.getResources().getString(R.string.net_error_toast) : response.errorMsg);
                    PLog.e(TAG, "onResponseError errorCode: " + response.errorCode + ", errorMsg: " + response.errorMsg);
                }
            }

            @Override
            public void onRawData(int code, String raw) {
                super.onRawData(code, raw);
                // showEmpty clears the list on a new request or appends nothing on a load-more,
                // and a generic network toast is shown because no parsed message is available.
                showEmpty(isNewRequest);
                ToastUtil.showActivityRes((FragmentActivity) context, R.string.net_error_toast);
                PLog.e(TAG, "onResponseFailure errorCode: " + code + ", errorMsg: " + raw);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // Tells the listener the request has ended, passing isNewRequest so it can tell a
                // refresh from a load-more.
                Safe.ifPresent(listener, listener -> notifyRequestFinished(isNewRequest, listener));
            }

            private void notifyRequestFinished(boolean isNewRequest, DataListener listener) {
                listener.onRequestFinished(isNewRequest);
            }
        });

    }

    /**
     * position must be the index of clickedTask in dataList, because handleTaskChanged reads and
     * replaces the row at that index.
     */
    public void setClickedTask(TaskDetail clickedTask, int position) {
        this.clickedTask = clickedTask;
        this.clickedPosition = position;
    }

    public void requestSingleTask() {
        // Without setClickedTask there is nothing to refresh, so no request is sent.
        if (clickedTask == null) {
            PLog.i(TAG, "mClickedTask is null, skip");
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        SafeCollections.put(map, "branch_id", clickedTask.branchId);
        SafeCollections.put(map, "receipt_sn", clickedTask.receiptSn);
        HttpUtils.postJsonObject(MALL_SINGLE_TASK_PATH, REQUEST_SINGLE_TASK, map,
            new EntityCallback<TaskDetailResponse>() {
                @Override
                public void onSuccess(TaskDetailResponse baseEntity) {
                    handleSuccess(baseEntity);
                }

                @Override
                public void onError(TaskDetailResponse baseEntity) {
                    handleError(baseEntity);
                }

                public void handleSuccess(TaskDetailResponse response) {
                    super.onSuccess(response);
                    if (response.success && response.result != null) {
                        handleTaskChanged(response.result);
                    } else {
                        PLog.w(TAG, "requestSingleTask success: " + response.success
                            + ", errorMsg:" + response.errorMsg + ", errorCode: " + response.errorCode);
                    }
                }

                public void handleError(TaskDetailResponse response) {
                    super.onError(response);
                    if (response == null) {
                        PLog.i(TAG, "response is null");
                    } else {
                        PLog.i(TAG, "errorCode: " + response.errorCode + ", errorMsg: " + response.errorMsg);
                    }
                }

                @Override
                public void onRawData(int code, String raw) {
                    super.onRawData(code, raw);
                    PLog.i(TAG, "errorCode: " + code + ", errorMsg: " + raw);
                }

                @Override
                public void onComplete() {
                    super.onComplete();
                    // Resets the recorded task and position, so handleTaskChanged rejects any
                    // reply that arrives afterwards.
                    setClickedTask(null, -1);
                }
            });
    }

    private void handleTaskChanged(TaskDetail currentTask) {
        try {
            if (mallFilter == null || clickedTask == null) {
                PLog.e(TAG, "mMallFilter is null: " + (mallFilter == null) + ", mClickedTask is null: " + (clickedTask == null));
                return;
            }

            PLog.i(TAG, "mClickedTask.receiptSn: " + clickedTask.receiptSn
                + ", receiptSn: " + currentTask.receiptSn
                + ", mClickedTask.showStatus: " + clickedTask.showStatus
                + ", currentTask.showStatus: " + currentTask.showStatus);

            if (!TextUtils.equals(clickedTask.receiptSn, currentTask.receiptSn)) {
                // 如果请求回来的任务和点击的任务不一致，则忽略
                return;
            }

            // If clickedPosition is out of range, for example -1 or beyond a list that was
            // reloaded shorter, get throws and the catch below only logs it.
            Object obj = dataList.get(clickedPosition);
            if (!(obj instanceof TaskDetail)) {
                PLog.e(TAG, "obj not task item");
                return;
            }

            TaskDetail taskItem = (TaskDetail) obj;
            // Guards against the list having shifted since the click, for instance after a reload,
            // so a different task's row is not replaced.
            if (!TextUtils.equals(taskItem.receiptSn, clickedTask.receiptSn)) {
                PLog.e(TAG, "obj receiptSn: " + taskItem.receiptSn);
                return;
            }

            // A changed status removes the row and reports it with the -10 marker; an unchanged
            // status replaces the row in place with the fresh data and reports -20.
            if (clickedTask.showStatus != currentTask.showStatus) {
                dataList.remove(clickedPosition);
                Safe.ifPresent(listener, listener -> notifyDataRefreshed(listener));

                // Cancelled or terminal tasks also broadcast processDoneMessage through
                // MessageCenter.
                if (currentTask.showStatus == TaskStatus.CANCELED.getValue() || currentTask.showStatus == TaskStatus.TERMINAL.getValue()) {
                    MessageCenter.getInstance().send(new Message2(MallAssignmentActivity.processDoneMessage));
                }

            } else {
                currentTask.selected = clickedTask.selected; // 防止因更新导致状态丢失
                dataList.set(clickedPosition, currentTask);
                Safe.ifPresent(listener, listener -> notifyDataAppended(listener));
            }
        } catch (Exception e) {
            // Failures are only logged; nothing is rethrown to the network callback.
            PLog.i(TAG, Log.getStackTraceString(e));
        }
    }


    // -10 表示该位置的条目已移除
    private void notifyDataRefreshed(DataListener listener) {
        // Uses clickedPosition as it is now, which is still the index of the row just removed.
        listener.notifyRangeChanged(clickedPosition, -10, dataList);
    }

    // -20 表示该位置的条目已更新
    private void notifyDataAppended(DataListener listener) {
        listener.notifyRangeChanged(clickedPosition, -20, dataList);
    }
}
