/*
 * Builds a paged task-list query from the current TaskFilter, posts it as JSON and reports each
 * outcome through ResultCallback.onResult. The filter supplies the status code, query text, query
 * field and optional child group. The presenter adds paging and the current location. pageNo is
 * shared between calls: a refresh resets it to 1, and only a response that carries data moves it
 * forward. Error and raw-data responses deliver an empty result and show a toast on the activity.
 */
package com.valdanor.deliver.assignment.component;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.constant.QueryFieldType;
import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.LocationEntity;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskListPresenter {
    private BaseActivity activity;
    private TaskFilter dataSource;
    /**
     * Next page to request, counted from 1. A refresh resets it and handleSuccess advances it only
     * when data is non-null, so a load-more that comes back empty asks for the same page again.
     */
    private int pageNo = 1;

    public TaskListPresenter(TaskFilter dataSource, BaseActivity activity) {
        this.dataSource = dataSource;
        this.activity = activity;
    }

    /**
     * The filter is read at call time, so changes to the TaskFilter apply to the next call. With
     * isRefresh false, the request uses whatever pageNo earlier successes left; for example, after
     * two pages with data pageNo is 3.
     */
    public void loadTasks(final boolean isRefresh, final ResultCallback callback) {
        if (isRefresh) {
            pageNo = 1;
        }
        Map<String, Object> params = new HashMap<>();
        String query = dataSource.getGroupName();
        String taskStatusCode = dataSource.getKeyword();
        // Without a status code no request is sent and the callback gets only onFinish, never
        // onResult.
        if (TextUtils.isEmpty(taskStatusCode)) {
            PLog.e("TaskListPresenter", "error params, mTaskStatusCode is null");
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        SafeCollections.put(params, "task_status_code", (Object) taskStatusCode);
        // For the "finish" status the request carries only status, paging and location; the query
        // field, group name and child group are ignored.
        if (!TextUtils.equals(taskStatusCode, "finish")) {
            FilterEntity.QueryField field = dataSource.getQueryField();
            if (field != null) {
                // group_name carries the query text only when the selected field is the community
                // field and the text is non-empty.
                if (!TextUtils.isEmpty(query) && TextUtils.equals(field.code, QueryFieldType.COMMUNITY.getCode())) {
                    SafeCollections.put(params, "group_name", (Object) query);
                }
                // The selected field is sent as a one-element list holding code, type as a string,
                // and desc.
                List<Map<String, Object>> queryFieldList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                SafeCollections.put(map, "code", (Object) field.code);
                SafeCollections.put(map, "type", (Object) String.valueOf(field.type));
                SafeCollections.put(map, "desc", (Object) field.desc);
                queryFieldList.add(map);
                SafeCollections.put(params, "query_field_list", (Object) queryFieldList);

                TaskListResponse.ChildGroup child = dataSource.getChildGroup();
                // multi_group_name is sent only for the house-number field with a child group
                // selected. house_no is left out for the "全部" child, so the request covers the whole
                // community named by query.
                if (TextUtils.equals(field.code, QueryFieldType.HOUSE_NO.getCode())
                        && child != null) {
                    Map<String, Object> multiGroupName = new HashMap<>();
                    SafeCollections.put(multiGroupName, "community_name", (Object) query);
                    if (!TextUtils.equals("全部", child.groupName)) {
                        SafeCollections.put(multiGroupName, "house_no", (Object) child.groupName);
                    }
                    SafeCollections.put(params, "multi_group_name", (Object) multiGroupName);
                }
            }
        }
        // Paging values are sent as strings with a fixed page size of 5. The coordinates are read
        // from LocationEntity's static fields as the request is built.
        SafeCollections.put(params, "page_no", (Object) String.valueOf(pageNo));
        SafeCollections.put(params, "page_size", (Object) String.valueOf(5));
        SafeCollections.put(params, "lng", (Object) LocationEntity.longitude);
        SafeCollections.put(params, "lat", (Object) LocationEntity.latitude);
        PLog.i("TaskListPresenter", "QueryParams: " + params);
        HttpUtils.postJsonObject("/api/logistics_roubaix/task/list/query", null,
                params, new EntityCallback<TaskListResponse>() {
                    @Override
                    public void onSuccess(TaskListResponse entity) {
                        handleSuccess(entity);
                    }

                    @Override
                    public void onError(TaskListResponse entity) {
                        handleError(entity);
                    }

                    private void handleSuccess(TaskListResponse entity) {
                        // super here is EntityCallback's own handler, because this helper sits
                        // inside the anonymous callback.
                        super.onSuccess(entity);
                        TaskListResponse.TaskListData data = entity.data;
                        boolean isSuccess = true;
                        if (data == null) {
                            // no data returned: report an empty page without advancing the page number
                            data = new TaskListResponse.TaskListData();
                            // An empty refresh reports no next page, while an empty load-more
                            // keeps hasNextPage true so the list can try again.
                            data.hasNextPage = !isRefresh;
                            data.setTaskList(null);
                            isSuccess = false;
                        } else {
                            // For example, page 1 comes back with data, pageNo becomes 2, and the
                            // next load-more asks for page 2.
                            pageNo++;
                        }
                        notifyResult(data, isRefresh, isSuccess);
                    }

                    private void handleError(TaskListResponse entity) {
                        super.onError(entity);
                        // The empty result goes out before the toast. The toast falls back to the
                        // generic network-error text when errorMsg is empty, and is skipped for a
                        // null entity.
                        notifyEmpty(isRefresh);
                        if (entity != null) {
                            ToastUtil.showActivityToast(activity, TextUtils.isEmpty(entity.errorMsg)
                                    ? activity.getResources().getString(R.string.net_error_toast) : entity.errorMsg);
                            PLog.e("TaskListPresenter", "errorCode: " + entity.errorCode + ", errorMsg: " + entity.errorMsg);
                        }
                    }

                    @Override
                    public void onRawData(int errorCode, String rawData) {
                        super.onRawData(errorCode, rawData);
                        // Raw-data responses count as failures: an empty result with isSuccess
                        // false, plus the generic network-error toast.
                        notifyEmpty(isRefresh);
                        ToastUtil.showActivityRes(activity, R.string.net_error_toast);
                        PLog.e("TaskListPresenter", "errorCode: " + errorCode + ", errorMsg: " + rawData);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }

                    private void notifyEmpty(boolean isRefresh) {
                        TaskListResponse.TaskListData data = new TaskListResponse.TaskListData();
                        data.hasNextPage = !isRefresh;
                        data.setTaskList(null);
                        notifyResult(data, isRefresh, false);
                    }

                    private void notifyResult(TaskListResponse.TaskListData data, boolean isRefresh, boolean isSuccess) {
                        if (callback != null) {
                            callback.onResult(data, isRefresh, isSuccess);
                        }
                    }
                });
    }

    /**
     * Both methods have empty defaults, so implementers override only the one they need.
     */
    public interface ResultCallback {
        default void onResult(TaskListResponse.TaskListData data, boolean isRefresh, boolean isSuccess) {
        }

        default void onFinish() {
        }
    }
}
