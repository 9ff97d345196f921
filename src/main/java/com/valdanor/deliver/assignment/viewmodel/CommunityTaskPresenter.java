/*
 * Pages through the tasks of one community from the server and keeps the loaded pages in memory
 * for a screen. refresh resets the page counter and replaces the list, while loadMore appends to
 * it. A successful reply advances the counter and merges the page into a list and a map that the
 * listener receives by reference. A failed reply only triggers onUpdated. getSelectedTasks reads
 * the same list.
 */
package com.valdanor.deliver.assignment.viewmodel;

import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse.TaskInfo;
import com.valdanor.deliver.assignment.entity.TaskListResponse.TaskListData;
import com.valdanor.deliver.assignment.ui.TransCommunityActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.ActivityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CommunityTaskPresenter {
    /**
     * May be null; results are then still merged, but nobody is told.
     */
    private TaskListCallback callback;

    private String communityName;

    /**
     * Five tasks per request. pageNo is the next page to ask for: it starts at 1, refresh sets it
     * back to 1, and each successful reply with data adds one.
     */
    private int pageSize = 5;
    private int pageNo = 1;

    /**
     * All tasks loaded since the last refresh, in arrival order; the listener gets this same
     * instance, so it sees later merges too.
     */
    private List<TaskInfo> taskList = new ArrayList<>();

    //按 taskId 索引已加载的任务
    private HashMap<Long, TaskInfo> taskMap = new HashMap<>();

    private FragmentActivity activity;

    public interface TaskListCallback {
        /**
         * indexRange holds the index in taskList where the new page starts and the number of tasks
         * in that page; hasNextPage and taskTotal are passed through from the reply.
         */
        void onTaskListLoaded(HashMap<Long, TaskInfo> taskMap, List<TaskInfo> taskList,
                              boolean hasNextPage, boolean isNewRequest, int[] indexRange, int taskTotal);
        /**
         * Called only after a failed request, never after a successful one.
         */
        void onUpdated();
    }

    public CommunityTaskPresenter() {
        communityName = "";
    }

    public CommunityTaskPresenter(String communityName, FragmentActivity activity) {
        this.communityName = "";
        this.communityName = communityName;
        this.activity = activity;
    }

    public void setCallback(TaskListCallback taskListCallback) {
        this.callback = taskListCallback;
    }

    public void refresh() {
        pageNo = 1;
        // The reset comes before the request, so page 1 is asked for and the reply replaces the
        // list instead of appending.
        requestTaskList(activity,true);
    }

    public void loadMore() {
        requestTaskList(activity,false);
    }

    /**
     * 按小区名称分页查询任务列表。
     *
     * @param isNewRequest 是否是刷新
     */
    private void requestTaskList(FragmentActivity activity, boolean isNewRequest) {
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "community_name", communityName);
        SafeCollections.put(params, "page_no", pageNo + "");
        SafeCollections.put(params, "page_size", pageSize + "");
        // Coordinates are read from static fields of TransCommunityActivity at the moment of each
        // request.
        SafeCollections.put(params, "lng", TransCommunityActivity.longitude+"");
        SafeCollections.put(params, "lat", TransCommunityActivity.latitude+"");
        PLog.i("CommunityTaskListPresenter", "requestTaskList params: " + params);

        HttpUtils.postWithBody("/api/logistics_roubaix/task/community/task/list", "CommunityTaskList", params, new ActivityCallback<TaskListResponse>(activity) {
            @Override
            public void onSuccess(TaskListResponse response) {
                super.onSuccess(response);
                // A reply without data is dropped: pageNo and both collections stay as they were,
                // and no listener method is called from here.
                if (response.data != null) {
                    handleTaskList(response.data, isNewRequest);
                }
            }


            @Override
            public void showError(TaskListResponse errorResponse) {
                super.showError(errorResponse);
                notifyUpdated();
            }

            @Override
            public void showRawError(int httpCode, String errorMessage) {
                super.showRawError(httpCode, errorMessage);
                notifyUpdated();
            }
        });
    }


    private void handleTaskList(TaskListData data, boolean isNewRequest) {
        // Advanced before merging, so the next loadMore asks for the following page; for example,
        // refresh sends page 1 and its reply sets pageNo to 2.
        pageNo++;

        if (isNewRequest) {
            taskList.clear();
            taskMap.clear();
        }
        // Taken after the possible clear, so after a refresh the new page starts at index 0.
        int oldSize = SafeCollections.size(taskList);
        taskList.addAll(data.getTaskList());
        Iterator<TaskInfo> iterator = SafeCollections.iterator(data.getTaskList());
        while (iterator.hasNext()) {
            TaskInfo taskInfo = iterator.next();
            SafeCollections.put(taskMap, taskInfo.taskId, taskInfo);
        }
        int newSize = SafeCollections.size(data.getTaskList());
        // Example: with 5 tasks loaded and a page of 5 arriving this is {5, 5}; after a refresh
        // returning 3 tasks it is {0, 3}.
        int[] indexRange = new int[]{oldSize, newSize};
        PLog.i("CommunityTaskListPresenter", "handleTaskList, isNewRequest: " + isNewRequest + ", pageNo:" + pageNo + ", list size: " + SafeCollections.size(taskList));
        Safe.ifPresent(callback, cb -> {
            cb.onTaskListLoaded(taskMap, taskList, data.hasNextPage, isNewRequest, indexRange, data.taskTotal);
        });
    }


    private void notifyUpdated() {
        Safe.ifPresent(callback, TaskListCallback::onUpdated);
    }

    public List<TaskInfo> getSelectedTasks() {
        List<TaskInfo> result = new ArrayList<>();
        Iterator<TaskInfo> iterator = SafeCollections.iterator(taskList);
        while (iterator.hasNext()) {
            TaskInfo taskInfo = iterator.next();
            // Selection is a flag on each TaskInfo, so it survives loadMore, but refresh removes
            // those objects from the list.
            if (taskInfo.isSelectedToTrans) {
                result.add(taskInfo);
            }
        }
        return result;
    }
}
