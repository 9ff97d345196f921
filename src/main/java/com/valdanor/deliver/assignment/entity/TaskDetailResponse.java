/*
 * Wraps a single task under result, reusing the TaskDetail type from the paged task list,
 * including its client-side selected flag.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class TaskDetailResponse extends BaseHttpEntity {
    @SerializedName("result")
    public TaskListResponse2.TaskDetail result;
}
