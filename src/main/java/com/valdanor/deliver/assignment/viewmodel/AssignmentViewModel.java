/*
 * Keeps the state of a delivery task list screen: one mixed list holding an optional PageInfo
 * header followed by task items, plus paging and refresh flags, the chosen search type and the
 * current task. loadTasks appends each fetched page after dropping tasks already listed, then
 * marks the first task of each group key; the keys are remembered until the next refresh.
 * fetchTaskBaseInfo requests one task by taskId and passes it to updateTask, which replaces or
 * removes that task and reports the result through the consumer as a list index or a negative
 * code. replacePageInfo and removeTaskById edit the head of the list. buildSearchParams turns
 * searchType and a query into request JSON. getTaskList returns the live list, not a copy.
 */
package com.valdanor.deliver.assignment.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.assignment.R;
import com.valdanor.deliver.assignment.constant.SearchType;
import com.valdanor.deliver.assignment.constant.TaskStatus;
import com.valdanor.deliver.assignment.entity.FilterEntity;
import com.valdanor.deliver.assignment.entity.TaskItemResponse;
import com.valdanor.deliver.assignment.entity.TaskListResponse;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.EntityCallback;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ViewModel it outlives configuration changes, so the list, flags and remembered group keys
 * here persist across a screen rotation for as long as the owner lives.
 */
public class AssignmentViewModel extends ViewModel {

    /**
     * 当前列表展示模式: the tab of the task list tab shown (R.id.to_be_finished, the undone tab it
     * opens on, or R.id.is_finished), which AssignmentFragment switches.
     */
    public int listMode = R.id.to_be_finished;
    public double offsetX;
    public double offsetY;
    public int retryCount;
    /**
     * 页面相关
     */
    public int pageNumber = 1;
    /**
     * Paging starts at page 1 with five items per page; neither value is read inside this class.
     */
    public int pageSize = 5;
    /**
     * 任务id
     */
    private long taskId = 0;
    /**
     * 当前页面刷新状态
     */
    private boolean refreshing = false;
    /**
     * 当前页面加载更多状态
     */
    private boolean loadingMore = false;
    /**
     * 当前分组的groupKeyDesc
     */
    private String groupKeyDesc = "";
    /**
     * 自动刷新
     */
    private boolean autoRefresh;
    /**
     * 任务列表
     */
    private List<Object> taskList = new ArrayList<>();
    /**
     * 获取是否自动刷新
     */
    public boolean getAutoRefresh() {
        return autoRefresh;
    }
    /**
     * 搜索Type
     */
    private List<SearchType> searchTypes = new ArrayList<SearchType>() {
        {
            // PHONE comes first, matching the default searchType, and this order is the order
            // getSearchTypes returns.
            add(SearchType.PHONE);
            add(SearchType.EXPRESS);
            add(SearchType.NAME);
            add(SearchType.MAILING);
            add(SearchType.PICK);
        }
    };
    public MutableLiveData<Integer> statusLiveData = new MutableLiveData<>();
    public MutableLiveData<Integer> errorLiveData = new MutableLiveData<>();
    /**
     * 当前task
     */
    private TaskListResponse.TaskInfo currentTask;
    /**
     * 当前搜索Type
     */
    private SearchType searchType = SearchType.PHONE;
    /**
     * 已出现过的groupKeyDesc
     */
    private Set<String> seenGroupKeys = new HashSet<>();

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public boolean getRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean getLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public TaskListResponse.TaskInfo getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(TaskListResponse.TaskInfo currentTask) {
        this.currentTask = currentTask;
    }
    /**
     * 设置GroupKey
     */
    public void setGroupKeyDesc(String groupKeyDesc) {
        this.groupKeyDesc = groupKeyDesc;
    }

    /**
     * 更新派件任务
     */
    private void updateTask(TaskListResponse.TaskInfo taskInfo, Consumer2<Integer> consumer) {
        // 根据任务groupKeyDesc是否一样来判断
        if (listMode == R.id.display_mode_divide && !TextUtils.equals(groupKeyDesc, taskInfo.groupKeyDesc)) {
            // -2 means the fetched task belongs to a group other than the one set through
            // setGroupKeyDesc, so the list is left untouched.
            consumer.accept(-2);
            return;
        }

        // 此处判断任务是否应该移除
        if (isTaskRemovable(taskInfo)) {
            // Only the first entry with the same taskId is removed, and the consumer gets -1; if
            // no entry matches, the consumer is never called.
            for (Iterator iterator = SafeCollections.iterator(taskList); iterator.hasNext(); ) {
                Object next = iterator.next();
                if (next instanceof TaskListResponse.TaskInfo && ((TaskListResponse.TaskInfo) next).taskId == taskInfo.taskId) {
                    iterator.remove();
                    consumer.accept(-1);
                    return;
                }
            }
        } else {
            for (int index = 0; index < SafeCollections.size(taskList); index++) {
                Object o = SafeCollections.get(taskList, index);
                if (o instanceof TaskListResponse.TaskInfo) {
                    TaskListResponse.TaskInfo old = (TaskListResponse.TaskInfo) o;
                    if (old.taskId == taskInfo.taskId) {
                        // The two display flags are copied from the old item rather than taken
                        // from the fresh reply, so a refetched task keeps the group header it had;
                        // for example, the first task of its group still shows the header after
                        // the update.
                        if (old.isTimeGroupDescFirst) {
                            taskInfo.isTimeGroupDescFirst = true;
                        } else {
                            taskInfo.isTimeGroupDescFirst = false;
                        }

                        if (old.isShowTransCommunity) {
                            taskInfo.isShowTransCommunity = true;
                        } else {
                            taskInfo.isShowTransCommunity = false;
                        }
                        // 保留原有的groupName
                        taskInfo.groupName = old.groupName;
                        taskList.set(index, taskInfo);
                        // The consumer gets the replaced position, e.g. 3 for a task sitting
                        // fourth in taskList when a PageInfo head is counted. If no entry matches,
                        // the consumer is not called.
                        consumer.accept(index);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 判断任务是否应该从列表移除
     */
    private boolean isTaskRemovable(TaskListResponse.TaskInfo taskInfo) {
        // On the undone tab, a canceled or terminated task is removed. So is the current task once
        // its status differs from the one held in currentTask.
        if (listMode == R.id.to_be_finished) {
            if (taskInfo.taskStatus == TaskStatus.CANCELED.getCode() || taskInfo.taskStatus == TaskStatus.TERMINED.code) {
                return true;
            } else if (getCurrentTask() != null
                && getCurrentTask().taskId == taskInfo.taskId
                && getCurrentTask().taskStatus != taskInfo.taskStatus) {
                PLog.i("AssignmentViewModel", "TaskId: " + taskInfo.taskId + ", taskStatus: " + taskInfo.taskStatus);
                return true;
            }
            return false;
        }
        // On any other tab the rule flips: a task leaves the list unless it is canceled or
        // terminated. So a task that turned canceled stays on the finished tab, while one that is
        // still active is removed.
        return taskInfo.taskStatus != TaskStatus.CANCELED.getCode()
            && taskInfo.taskStatus != TaskStatus.TERMINED.code;
    }

    /**
     * 将指定task移到第一个task的位置
     */
    public void removeTaskById(long id) {
        // firstTaskIndex is the position of the first TaskInfo, past a PageInfo head, and a match
        // is pulled out and reinserted there. For example, [PageInfo, T1, T2, T3] with T3's id
        // becomes [PageInfo, T3, T1, T2]. An id that is not in the list changes nothing.
        int firstTaskIndex = -1;
        for (int index = 0; index < SafeCollections.size(taskList); index++) {
            Object o = SafeCollections.get(taskList, index);
            if (o instanceof TaskListResponse.TaskInfo) {
                if (firstTaskIndex == -1) {
                    firstTaskIndex = index;
                }
                if (((TaskListResponse.TaskInfo) o).taskId == id) {
                    SafeCollections.add(taskList, firstTaskIndex, taskList.remove(index));
                }
            }
        }
    }

    /**
     * 获取搜索类型列表
     */
    public List<SearchType> getSearchTypes() {
        return searchTypes;
    }


    /**
     * @return 获取对应的SearchType
     */
    public SearchType getSearchType() {
        return searchType;
    }

    /**
     * 设置搜索类型
     */
    public void setSearchType(SearchType searchType) {
        // values() holds no null, so a null argument leaves the current search type unchanged.
        if (Arrays.asList(SearchType.values()).contains(searchType)) {
            this.searchType = searchType;
        }
    }

    /**
     * 替换列表首位的PageInfo，内容为空时只移除旧的
     */
    public boolean replacePageInfo(FilterEntity.PageInfo pageInfo) {
        // Returns true when the head of the list changed. A null argument, or a hint text equal to
        // the current header's, changes nothing.
        if (pageInfo == null) {
            return false;
        }
        FilterEntity.PageInfo old = null;
        if (SafeCollections.size(taskList) > 0 && SafeCollections.get(taskList, 0) instanceof FilterEntity.PageInfo) {
            old = (FilterEntity.PageInfo) SafeCollections.get(taskList, 0);
            if (TextUtils.equals(old.hintText, pageInfo.hintText)) {
                return false;
            }
        }
        // Example: a head with hint "A" and a new empty hint removes the old header, adds none and
        // returns true. A list with no header and an empty new hint also returns true, with
        // nothing changed.
        if (old != null) {
            taskList.remove(old);
        }
        if (!TextUtils.isEmpty(pageInfo.hintText)) {
            SafeCollections.add(taskList, 0, pageInfo);
        }
        return true;
    }

    /**
     * 页面加载列表任务数据
     * @return 返回值size为2的数组
     * [0]: 当前页加载之前的数据长度
     * [1]: 当前页加载的数据长度
     */
    public int[] loadTasks(List<?> pageList, boolean isRefresh) {
        // A refresh empties the list and the group-key memory but keeps a PageInfo head, so the
        // hint survives the refresh.
        if (isRefresh) {
            FilterEntity.PageInfo pageInfo = null;
            if (SafeCollections.size(taskList) > 0 && SafeCollections.get(taskList, 0) instanceof FilterEntity.PageInfo) {
                pageInfo = (FilterEntity.PageInfo) SafeCollections.get(taskList, 0);
            }
            taskList.clear();
            if (pageInfo != null) {
                taskList.add(pageInfo);
            }
            seenGroupKeys.clear();
        }
        // Example: a list of PageInfo plus 5 tasks, and a next page of 5 in which one task is
        // already listed, returns {6, 4}; positions 6 to 9 are the new items.
        int[] sizeBefore = new int[] {0, 0};
        sizeBefore[0] = SafeCollections.size(taskList);
        // Order matters: the two CollectionUtils passes run first, then tasks already in taskList
        // are dropped, and only the survivors get group-first marks. This way a dropped duplicate
        // cannot claim a group's first slot. removeDuplicateTasks removes items from pageList
        // itself, so the caller's list shrinks.
        CollectionUtils.removeNull(pageList);
        CollectionUtils.removeDuplicate(pageList);
        removeDuplicateTasks(pageList);
        markGroupFirstTasks(pageList);
        sizeBefore[1] = SafeCollections.size(pageList);
        taskList.addAll(pageList);
        return sizeBefore;
    }

    /**
     * 更新给定列表中的标记第一个item
     */
    private void markGroupFirstTasks(List<?> pageLoadedList) {
        // seenGroupKeys persists across pages until a refresh clears it, so only a key's first
        // task in the whole list is marked. Example: keys A, A, B give true, false, true, and a
        // later page starting with A gets false. Tasks with an empty key are never marked.
        for (Iterator iterator = SafeCollections.iterator(pageLoadedList); iterator.hasNext(); ) {
            Object next = iterator.next();
            if (next instanceof TaskListResponse.TaskInfo) {
                TaskListResponse.TaskInfo taskInfo = (TaskListResponse.TaskInfo) next;
                String groupKeyDesc = taskInfo.groupKeyDesc;
                if (seenGroupKeys.contains(groupKeyDesc)) {
                    taskInfo.isTimeGroupDescFirst = false;
                } else {
                    if (!TextUtils.isEmpty(groupKeyDesc)) {
                        seenGroupKeys.add(groupKeyDesc);
                        taskInfo.isTimeGroupDescFirst = true;
                    } else {
                        taskInfo.isTimeGroupDescFirst = false;
                    }
                }
            }
        }
    }

    public List<Object> getTaskList() {
        return taskList;
    }

    /**
     * 移除已在任务列表中的重复数据
     */
    private void removeDuplicateTasks(List<?> pageLoadedList) {
        for (Iterator iterator = SafeCollections.iterator(pageLoadedList); iterator.hasNext(); ) {
            Object next = iterator.next();
            if (next instanceof TaskListResponse.TaskInfo) {
                // Matching uses contains, so it follows TaskInfo's equals; non-task items in the
                // page are never dropped here.
                if (taskList.contains(next)) {
                    iterator.remove();
                    Logger2.log("CollectionUtils", "removeDuplicate contains duplicate " + next);
                }
            }
        }
    }

    /**
     * 构建搜索参数
     */
    public JSONObject buildSearchParams(String searchContent) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Exactly one key is set, chosen by searchType. The default branch and a caught
            // JSONException both leave the object empty, so callers get an empty object rather
            // than null.
            switch (searchType) {
                case PHONE:
                    jsonObject.put("phone", searchContent);
                    break;
                case EXPRESS:
                    jsonObject.put(
                        "express_waybill",
                        searchContent);
                    break;
                case NAME:
                    jsonObject.put("name", searchContent);
                    break;
                case MAILING:
                    jsonObject.put(
                        "send_order_sn",
                        searchContent);
                    break;
                case PICK:
                    jsonObject.put(
                        "pick_code",
                        searchContent);
                    break;
                default:
            }
        } catch (JSONException e) {
            // ignored
        }
        return jsonObject;
    }

    /**
     * 获取任务信息
     */
    public void fetchTaskBaseInfo(Consumer2<Integer> consumer, boolean underHeader) {
        HashMap<String, String> params = new HashMap<>();
        // taskId must be set first with setTaskId; otherwise the request asks for task 0.
        SafeCollections.put(params, "task_id", taskId);
        HttpUtils.postWithBody("/api/logistics_roubaix/task/baseInfo",
            null,
            params,
            new EntityCallback<TaskItemResponse>() {
                @Override
                public void onSuccess(TaskItemResponse baseHttpEntity) {
                    // Success is routed through handleResponse, which first calls the base
                    // onSuccess and then merges the task.
                    handleResponse(baseHttpEntity);
                }

                public void handleResponse(TaskItemResponse taskItemResponse) {
                    super.onSuccess(taskItemResponse);
                    if (taskItemResponse == null) {
                        return;
                    }
                    if (taskItemResponse.data != null) {
                        // underHeader is stamped onto the fetched task before updateTask, so the
                        // caller's flag travels with the replacement item. The consumer then gets
                        // an index, -1 or -2; a null reply or null data calls nothing.
                        taskItemResponse.data.underHeader = underHeader;
                        updateTask(taskItemResponse.data, consumer);
                    }
                }

                @Override
                public void onComplete() {
                    super.onComplete();
                }
            });
    }

    /**
     * 设置是否自动刷新
     */
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

}
