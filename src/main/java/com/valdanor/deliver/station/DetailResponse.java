/*
 * Gson response body that adds a data object carrying the task_detail_url string to the fields
 * BaseHttpEntity supplies.
 */
package com.valdanor.deliver.station;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class DetailResponse extends BaseHttpEntity {
    public class TaskDetail{
        @SerializedName("task_detail_url")
        public String taskDetailUrl;
    }
    @SerializedName("data")
    public TaskDetail data;
}
