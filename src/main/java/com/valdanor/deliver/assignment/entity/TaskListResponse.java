/*
 * Gson maps a task list response: a total, per-status counts, a paging flag, and the tasks both as
 * a flat list and as groups with child groups. The group and task lists are private behind getters
 * that turn a missing list into an empty one. GroupInfo, ChildGroup and TaskInfo add transient
 * flags for display state that neither Gson nor the Parcel fills. Those three types are
 * Parcelable, but TaskInfo parcels only its id and five text fields, and equality for tasks rests
 * on taskId alone.
 */
package com.valdanor.deliver.assignment.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.Collections;
import java.util.List;

public class TaskListResponse extends BaseHttpEntity {

    public TaskListData data;

    public static class TaskListData {

        @SerializedName("task_total")
        public int taskTotal;

        @SerializedName("stats_list")
        public List<TaskStats> statsList;

        @SerializedName("has_next_page")
        public boolean hasNextPage;

        /**
         * Private, unlike the other fields, so reads go through getGroupList and getTaskList,
         * which never return null.
         */
        @SerializedName("group_list")
        private List<GroupInfo> groupList;

        @SerializedName("task_list")
        private List<TaskInfo> taskList;

        /**
         * When the field is null this returns the shared immutable empty list, so adding to the
         * result then throws UnsupportedOperationException; a non-null result is the field's own
         * list, so edits to it change this object.
         */
        public List<TaskStats> getStatsList() {
            return statsList == null ? Collections.emptyList() : statsList;
        }

        public List<GroupInfo> getGroupList() {
            return groupList == null ? Collections.emptyList() : groupList;
        }

        /**
         * Same null rule as getStatsList; after setTaskList(null) this again returns an empty
         * list.
         */
        public List<TaskInfo> getTaskList() {
            return taskList == null ? Collections.emptyList() : taskList;
        }

        public void setTaskList(List<TaskInfo> taskList) {
            this.taskList = taskList;
        }

    }

    /**
     * One entry of statsList, pairing a status code with its count, both kept as strings.
     */
    public static class TaskStats {

        @SerializedName("task_status_code")
        public String taskStatusCode;

        @SerializedName("task_count")
        public String taskCount;

        @Override
        public String toString() {
            return "StatsInfo{" +
                    "taskStatusCode=" + taskStatusCode +
                    ", taskCount=" + taskCount +
                    '}';
        }

    }

    public static class GroupInfo implements Parcelable {

        @SerializedName("group_name")
        public String groupName;

        @SerializedName("group_total")
        public int groupTotal;

        @SerializedName("child_group_list")
        public List<ChildGroup> childGroupList;

        /**
         * Gson skips transient fields and the Parcel does not carry them. Both the no-argument and
         * the Parcel constructor run these initializers, so every GroupInfo, whether parsed or
         * unparceled, starts expanded, unselected, unfolded and not on top.
         */
        public transient boolean isExpanded = true;
        public transient boolean isSelected = false;
        public transient boolean isFolded = false;
        public transient boolean isTop = false;


        public GroupInfo() {
        }

        /**
         * Reads name, total and children in the order writeToParcel writes them; child groups are
         * rebuilt through ChildGroup.CREATOR.
         */
        public GroupInfo(Parcel in) {
            groupName = in.readString();
            groupTotal = in.readInt();
            childGroupList = in.createTypedArrayList(ChildGroup.CREATOR);
        }

        public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
            @Override
            public GroupInfo createFromParcel(Parcel in) {
                return new GroupInfo(in);
            }

            @Override
            public GroupInfo[] newArray(int size) {
                return new GroupInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(groupName);
            dest.writeInt(groupTotal);
            dest.writeTypedList(childGroupList);
        }
    }

    public static class ChildGroup implements Parcelable {

        @SerializedName("group_name")
        public String groupName;

        @SerializedName("group_total")
        public int groupTotal;

        /**
         * Child groups start collapsed, while their parent GroupInfo starts expanded.
         */
        public transient boolean isExpanded = false;

        public ChildGroup() {
        }

        /**
         * Mirrors writeToParcel: name, then total.
         */
        public ChildGroup(Parcel in) {
            groupName = in.readString();
            groupTotal = in.readInt();
        }

        public static final Creator<ChildGroup> CREATOR = new Creator<ChildGroup>() {
            @Override
            public ChildGroup createFromParcel(Parcel in) {
                return new ChildGroup(in);
            }

            @Override
            public ChildGroup[] newArray(int size) {
                return new ChildGroup[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(groupName);
            dest.writeInt(groupTotal);
        }

        @Override
        public String toString() {
            return "{" +
                    "groupName: " + groupName +
                    ", groupTotal: " + groupTotal +
                    '}';
        }
    }

    public static class TaskInfo implements Parcelable {
        /**
         * Neither transient nor annotated, so Gson still maps it by its field name under the
         * configured naming policy; it is not parceled.
         */
        public boolean underHeader;

        @SerializedName("task_id")
        public long taskId;
        @SerializedName("sender_addr_detail")
        public String senderAddrDetail;
        @SerializedName("distance_desc")
        public String distanceDesc;
        @SerializedName("task_status_desc")
        public String taskStatusDesc;
        @SerializedName("sender_name")
        public String senderName;
        @SerializedName("pick_code")
        public String pickCode; // 取件码

        @SerializedName("is_wait_weight_review")
        public boolean isWaitWeightReview;

        @SerializedName("applicant")
        public String applicant;

        @SerializedName("task_finish_time_desc")
        public String taskFinishTimeDesc;

        @SerializedName("remark")
        public String remark;

        @SerializedName("is_top")
        public boolean isTop;

        @SerializedName("tag_text_list")
        public List<String> tagList;        // 订单标签

        @SerializedName("task_status")
        public int taskStatus;
        @SerializedName("order_remarks")
        public List<String> orderRemarks;   // 订单备注信息
        @SerializedName("user_remarks")
        public List<String> userRemarks;    // 用户信息备注
        @SerializedName("sender_profile")
        public SenderProfile senderProfile; // 寄件人画像信息

        @SerializedName("user_remark")
        public String userRemark;
        @SerializedName("task_status_notice_desc")
        public String taskStatusNoticeDesc;  // 任务状态提示描述
        @SerializedName("call_status")
        public int callStatus;               // 电话状态
        @SerializedName("overtime_timeliness")
        public int overtimeTimeliness;   // 超时时长
        @SerializedName("overtime_notice_time")
        public int overtimeNoticeTime;

        @SerializedName("group_key_desc")
        public String groupKeyDesc;         // 分组后的展示内容（组名）

        @SerializedName("post_type_desc")
        public String postTypeDesc;         // 寄件方式文案

        @SerializedName("appoint_time_desc")        // 预约描述文案
        public String appointTimeDesc;
        @SerializedName("detail_url")
        public String detailUrl;
        @SerializedName("express_waybill")
        public String expressWaybill;               // 运单号

        @SerializedName("transfer_overtime_gap")
        public int transferOvertimeGap;             // 转单发起间隔

        @SerializedName("transfer_apply_time")
        public long transferApplyTime;        // 转单开始时间
        /**
         * These transient fields are skipped by Gson and absent from the Parcel, so parsed and
         * unparceled tasks both hold these initial values until other code sets them.
         */
        public transient boolean reassignHasOverTime = false;  // 是否已超时
        public boolean show_sms_entrance; // 是否显示短信编辑入口
        @SerializedName("sms_send_url")
        public String smsSendUrl;
        public transient boolean isTimeGroupDescFirst   = false;  // 是否是当前组的第一个
        public transient boolean isShowTransCommunity = false;  // 是否是转单社区任务分组展示
        public transient String groupName = "";  // 分组名
        public transient boolean isSelectedToTrans = false;

        public TaskInfo() {
        }

        /**
         * Only taskId, senderAddrDetail, distanceDesc, taskStatusDesc, senderName and pickCode
         * cross the Parcel. Every other field of the rebuilt task is zero, false, null or its
         * initializer, so a receiver needing tags, status or remarks cannot read them from the
         * copy.
         */
        public TaskInfo(Parcel in) {
            taskId = in.readLong();
            senderAddrDetail = in.readString();
            distanceDesc = in.readString();
            taskStatusDesc = in.readString();
            senderName = in.readString();
            pickCode = in.readString();
        }

        public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
            @Override
            public TaskInfo createFromParcel(Parcel in) {
                return new TaskInfo(in);
            }

            @Override
            public TaskInfo[] newArray(int size) {
                return new TaskInfo[size];
            }
        };

        /**
         * Folds the 64-bit taskId into an int by XORing its high and low halves, the same result
         * as Long.hashCode; for taskId 4294967297 (high 1, low 1) the hash is 0. It depends only
         * on taskId, agreeing with equals.
         */
        @Override
        public int hashCode() {
            return (int) (taskId ^ (taskId >>> 32));
        }

        /**
         * Two tasks are equal when their taskIds match, whatever their other fields, so list
         * lookups and hash sets treat a refreshed copy of a task as the same task; the getClass
         * check keeps subclass instances unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TaskInfo taskInfo = (TaskInfo) o;
            return taskId == taskInfo.taskId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Order must stay in step with the Parcel constructor: a long, then five strings.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(taskId);
            dest.writeString(senderAddrDetail);
            dest.writeString(distanceDesc);
            dest.writeString(taskStatusDesc);
            dest.writeString(senderName);
            dest.writeString(pickCode);
        }
    }

    // 寄件人画像信息
    public static class SenderProfile {
        /**
         * SenderProfile and SenderTag are Gson-only types, and TaskInfo does not parcel
         * senderProfile.
         */
        @SerializedName("sender_tag_list")
        public List<SenderTag> senderTagList;
        @SerializedName("has_photo")
        public boolean hasPhoto;
    }

    // 标签 一个寄件人的某个标签
    public static class SenderTag {
        @SerializedName("text")
        public String text; // 标签文案
    }
}
