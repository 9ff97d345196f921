/*
 * Parses the outcome of a batch call: an allSuccess flag, the ids of failed tasks as longs, and
 * one description string for the failures. The flag and the list are parsed independently of each
 * other, so a caller may need to check both.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class BatchResultResponse extends BaseHttpEntity {

    @SerializedName("data")
    public BatchResult data;

    public static class BatchResult {
        @SerializedName("all_success")
        public boolean allSuccess;

        @SerializedName("failed_task_list")
        public List<Long> failedTaskList;

        @SerializedName("failed_desc")
        public String failedDesc;
    }
}
