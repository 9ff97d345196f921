/*
 * Parses a list of task groups, each with sender details, a time range, an end time stamp and a
 * server list of receipt numbers. Each group also holds a transient client-side LinkedHashSet of
 * receipt numbers. setReceiptSnList fills that set, removeReceiptSn drops a number from both the
 * set and the list, and isAllReceiptsSelected compares their sizes.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class AggListResponse extends BaseHttpEntity {
    @SerializedName("result")
    public AggListResult result;

    public static class AggListResult {
        @SerializedName("task_agg_list")
        public List<AggTaskGroup> taskAggList;
    }

    public static class AggTaskGroup {
        @SerializedName("branch_id")
        public long branchId;

        @SerializedName("sender_address")
        public String senderAddress;

        @SerializedName("sender_contact")
        public String senderContact;

        @SerializedName("end_time_stamp")
        public long endTimeStamp;

        @SerializedName("pick_time_range")
        public String pickTimeRange;

        @SerializedName("receipt_sn_list")
        private List<String> receiptSnList;

        // -- Client

        private transient LinkedHashSet<String> receiptSnSet = new LinkedHashSet<>();

        public List<String> getReceiptSnList() {
            if (receiptSnList == null) {
                return new ArrayList<>();
            }
            return receiptSnList;
        }

        /**
         * Replaces the set's contents and leaves the parsed list untouched; duplicates collapse
         * and first-seen order is kept. A null argument throws from addAll after the set has
         * already been cleared.
         */
        public void setReceiptSnList(List<String> receiptSnList) {
            receiptSnSet.clear();
            receiptSnSet.addAll(receiptSnList);
        }

        public void removeReceiptSn(AggDetailResponse.TaskAggDetail taskAggDetail) {
            receiptSnSet.remove(taskAggDetail.receiptSn);
            // Also removes the first matching entry from the live list and logs whether one was
            // found; with a null list the removal hits a throwaway list and logs false.
            PLog.i("MallDoRemove", "bRm: " + getReceiptSnList().remove(taskAggDetail.receiptSn) + ", receiptSn: " + taskAggDetail.receiptSn);
        }

        public boolean hasReceiptSns() {
            return receiptSnSet.size() != 0;
        }

        public boolean isAllReceiptsSelected() {
            // True only when the set is as large as a non-empty list. List [a, b, c] with set {a,
            // b, c} gives true, while set {a, b} gives false, and so does list [a, a] with set
            // {a}.
            return SafeCollections.size(getReceiptSnList()) == getReceiptSnCount() &&
                    SafeCollections.size(getReceiptSnList()) != 0;
        }

        public int getReceiptSnCount() {
            return receiptSnSet.size();
        }

        /**
         * Returns the live set, so caller edits change this group's state; copyReceiptSnList gives
         * a detached snapshot in insertion order instead.
         */
        public LinkedHashSet<String> getReceiptSnSet() {
            return receiptSnSet;
        }

        public List<String> copyReceiptSnList() {
            return new ArrayList<>(receiptSnSet);
        }
    }

}
