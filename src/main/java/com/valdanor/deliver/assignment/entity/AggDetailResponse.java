/*
 * Parses a response whose result wraps a list of TaskAggDetail rows, each with a client-side
 * selected flag that Gson neither reads nor writes because it is transient. selectTasks sets or
 * clears that flag in bulk, and getSelectedReceiptSns and isAllSelected read it back. All three
 * walk the same shared list, so flags set by one call are seen by the next. A null list is treated
 * as empty rather than throwing.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AggDetailResponse extends BaseHttpEntity {

    @SerializedName("result")
    public AggDetailListEntity result;

    public static class AggDetailListEntity {
        @SerializedName("task_agg_detail_list")
        private List<TaskAggDetail> taskAggDetailList;

        /**
         * Returns the live list, so edits change this entity; on a null list it returns a fresh
         * ArrayList each call, so anything added to it is lost.
         */
        public List<TaskAggDetail> getTaskAggDetailList() {
            if (taskAggDetailList == null) {
                return new ArrayList<>();
            }
            return taskAggDetailList;
        }

        /**
         * Collects receiptSn from selected rows in list order and skips null rows; a selected row
         * with a null receiptSn adds a null entry.
         */
        public List<String> getSelectedReceiptSns() {
            List<String> list = new ArrayList<>();
            if (taskAggDetailList != null) {
                Iterator iterator = SafeCollections.iterator(taskAggDetailList);
                while (iterator.hasNext()) {
                    TaskAggDetail taskAggDetail = (TaskAggDetail) iterator.next();
                    if (taskAggDetail != null && taskAggDetail.selected) {
                        list.add(taskAggDetail.receiptSn);
                    }
                }
            }
            return list;
        }

        /**
         * False for a null or empty list; otherwise it compares the selected count with the list
         * size, so any null row keeps the result false.
         */
        public boolean isAllSelected() {
            return taskAggDetailList != null && SafeCollections.size(taskAggDetailList) != 0 && SafeCollections.size(getSelectedReceiptSns()) == SafeCollections.size(taskAggDetailList);
        }

        /**
         * 勾选指定数量
         *
         * @param toCheckOrder 是否勾选
         * @param upperLimit   勾选上限
         * @return 100: 成功；200：超出勾选上限；300：其他失败
         */
        public int selectTasks(boolean toCheckOrder, int upperLimit) {
            // Rows are flagged in list order and there is no rollback when the limit is hit. With
            // upperLimit 2 and three unselected rows, rows one and two become selected, then the
            // third returns 200 and those two stay set. Already-selected rows do not use up the
            // limit, but reaching any row once remain is 0 still returns 200. An empty list
            // returns 100.
            int remain = upperLimit;
            if (taskAggDetailList != null) {
                Iterator iterator = SafeCollections.iterator(taskAggDetailList);
                while (iterator.hasNext()) {
                    TaskAggDetail taskAggDetail = (TaskAggDetail) iterator.next();
                    // A null row ends the loop with 300, and flags already changed on earlier rows
                    // stay changed.
                    if (taskAggDetail == null) {
                        PLog.e("AggDetailListEntity", "taskAggDetail is null");
                        return 300;
                    }
                    if (toCheckOrder) {
                        if (remain > 0) {
                            if (!taskAggDetail.selected) {
                                remain--;
                            }
                            taskAggDetail.selected = true;
                        } else {
                            PLog.w("AggDetailListEntity", "over upper limit, taskAgg: " + taskAggDetail.receiptSn);
                            return 200;
                        }

                    } else {
                        // Clearing ignores upperLimit and always runs through to 100 unless a null
                        // row is met.
                        taskAggDetail.selected = false;
                    }
                }
                return 100;
            }
            return 300;
        }
    }

    public static class TaskAggDetail {
        @SerializedName("branch_id")
        public long branchId;

        @SerializedName("receipt_sn")
        public String receiptSn;

        @SerializedName("show_status")
        public int showStatus;

        @SerializedName("show_status_desc")
        public String showStatusDesc;

        @SerializedName("pick_code")
        public String pickCode;

        @SerializedName("waybill_code")
        public String waybillCode;

        @SerializedName("receiver_address")
        public String receiverAddress;

        @SerializedName("tag_list")
        public List<String> tagList;

        @SerializedName("jump_url")
        public String jumpUrl;

        // -- Client

        public transient boolean selected = false;
    }
}
