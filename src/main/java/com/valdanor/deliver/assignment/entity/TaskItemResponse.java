/*
 * Gson maps a single task's detail into the same TaskInfo type that the task list uses.
 */
package com.valdanor.deliver.assignment.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

/**
 * 网络请求接口：获取指定任务详情
 */
public class TaskItemResponse extends BaseHttpEntity {

    public TaskListResponse.TaskInfo data;

}
