/*
 * Parses one page of task results: paging fields plus a list of TaskDetail rows. Each row carries
 * receipt, waybill, status, sender and timing fields, plus a transient client-side selected flag
 * that Gson neither reads nor writes. Unlike the aggregation responses, the null-list fallback
 * here cannot be modified.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.Collections;
import java.util.List;

public class TaskListResponse2 extends BaseHttpEntity {

    @SerializedName("result")
    public TaskPageResult result;

    public static class TaskPageResult {
        @SerializedName("has_next_page")
        public boolean hasNextPage;

        @SerializedName("page_no")
        public int pageNo;

        @SerializedName("page_size")
        public int pageSize;

        @SerializedName("total_count")
        public long totalCount;

        @SerializedName("result_list")
        public List<TaskDetail> resultList;

        /**
         * Stores the given list as is, including null, which getResultList then turns into an
         * empty list.
         */
        public void setResultList(List<TaskDetail> resultList) {
            this.resultList = resultList;
        }

        /**
         * On a null list it returns Collections.emptyList(), which is immutable, so adding to it
         * throws UnsupportedOperationException. A non-null list is returned live, and edits to it
         * change this page.
         */
        public List<TaskDetail> getResultList() {
            if (resultList == null) {
                return Collections.emptyList();
            }
            return resultList;
        }
    }

    /**
     * endTimeStamp arrives as a raw long while deliveryTime and completeTime arrive as strings;
     * none of them is parsed or converted here.
     */
    public static class TaskDetail {
        @SerializedName("branch_id")
        public long branchId;

        @SerializedName("receipt_sn")
        public String receiptSn;

        @SerializedName("waybill_code")
        public String waybillCode;

        @SerializedName("ship_code")
        public String shipCode;

        @SerializedName("show_status")
        public int showStatus;

        @SerializedName("show_status_desc")
        public String showStatusDesc;

        @SerializedName("pick_code")
        public String pickCode;

        @SerializedName("sender_address")
        public String senderAddress;

        @SerializedName("sender_contact")
        public String senderContact;

        @SerializedName("delivery_time")
        public String deliveryTime;

        @SerializedName("end_time_stamp")
        public long endTimeStamp;

        @SerializedName("remark")
        public String remark;

        @SerializedName("complete_time")
        public String completeTime;

        @SerializedName("jump_url")
        public String jumpUrl;

        @SerializedName("tag_list")
        public List<String> tagList;

        @SerializedName("pick_time_range")
        public String pickTimeRange;

        // -- Client --

        public transient boolean selected = false;
    }
}
