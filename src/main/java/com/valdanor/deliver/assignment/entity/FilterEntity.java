/*
 * Maps a filter response through Gson: the data object holds a group flag, a transfer task count
 * and a list of status tabs, each tab carrying its status code, label, count, display flags and a
 * list of query fields. PageInfo and QueryField also implement Parcelable, so a tab and its fields
 * can travel in an Android Parcel. Each one's Parcel constructor reads values in exactly the order
 * its writeToParcel writes them, and FilterResult itself has no Parcel form.
 */
package com.valdanor.deliver.assignment.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class FilterEntity extends BaseHttpEntity {

    @SerializedName("data")
    public FilterResult data;

    /**
     * Not Parcelable; only its PageInfo entries can be parceled on their own.
     */
    public static class FilterResult {
        @SerializedName("is_poi_group")
        public boolean isPoiGroup;

        @SerializedName("page_info_list")
        public List<PageInfo> pageInfoList;

        @SerializedName("trans_task_count")
        public long transTaskCount;

        @Override
        public String toString() {
            return "Result{" +
                    "isPoiGroup=" + isPoiGroup +
                    ", pageInfoList=" + pageInfoList +
                    ", transTaskCount=" + transTaskCount +
                    '}';
        }
    }

    public static class PageInfo implements Parcelable {

        @SerializedName("task_status_code")
        public String taskStatusCode;

        @SerializedName("task_status_desc")
        public String taskStatusDesc;

        @SerializedName("query_field_list")
        public List<QueryField> queryFieldList;

        @SerializedName("task_count")
        public String taskCount;

        @SerializedName("is_support_top")
        public boolean isSupportTop;

        @SerializedName("is_show_trans_community")
        public boolean isShowTransCommunity;

        // 提示语（不参与 Parcel 序列化）
        @SerializedName("hint_text")
        public String hintText;

        public PageInfo() {
        }

        /**
         * Reads the six parceled fields in writeToParcel's order, and a mismatch would shift every
         * later read; hintText is not read, so it is null on the rebuilt copy.
         */
        public PageInfo(Parcel in) {
            taskStatusCode = in.readString();
            taskStatusDesc = in.readString();
            // Rebuilds each element through QueryField.CREATOR; a list written as null comes back
            // as null rather than empty.
            queryFieldList = in.createTypedArrayList(QueryField.CREATOR);
            taskCount = in.readString();
            // Booleans travel as one byte: writeToParcel writes 1 or 0, and any nonzero byte reads
            // back as true.
            isSupportTop = in.readByte() != 0;
            isShowTransCommunity = in.readByte() != 0;
        }

        public static final Creator<PageInfo> CREATOR = new Creator<PageInfo>() {
            @Override
            public PageInfo createFromParcel(Parcel in) {
                return new PageInfo(in);
            }

            @Override
            public PageInfo[] newArray(int size) {
                return new PageInfo[size];
            }
        };

        /**
         * Returns 0 because no field holds a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(taskStatusCode);
            dest.writeString(taskStatusDesc);
            // Writes the size, then calls QueryField.writeToParcel on each element, matching
            // createTypedArrayList in the constructor.
            dest.writeTypedList(queryFieldList);
            dest.writeString(taskCount);
            dest.writeByte((byte) (isSupportTop ? 1 : 0));
            dest.writeByte((byte) (isShowTransCommunity ? 1 : 0));
        }

        @Override
        public String toString() {
            return "PageInfo{" +
                    "taskStatusCode=" + taskStatusCode +
                    ", taskStatusDesc=" + taskStatusDesc +
                    ", queryFieldList=" + queryFieldList +
                    ", taskCount=" + taskCount +
                    ", isSupportTop=" + isSupportTop +
                    ",isShowTransCommunity=" + isShowTransCommunity +
                    ", hintText=" + hintText +
                    "}";
        }
    }

    /**
     * One query field of a tab, with a code, an int type and a description text.
     */
    public static class QueryField implements Parcelable {

        @SerializedName("code")
        public String code;

        @SerializedName("type")
        public int type;

        @SerializedName("desc")
        public String desc;

        @SuppressWarnings("unused")
        public QueryField() {
        }

        /**
         * Reads code, then type, then desc, which must match the order in writeToParcel below; all
         * three fields are parceled.
         */
        public QueryField(Parcel in) {
            code = in.readString();
            type = in.readInt();
            desc = in.readString();
        }

        public static final Creator<QueryField> CREATOR = new Creator<QueryField>() {
            @Override
            public QueryField createFromParcel(Parcel in) {
                return new QueryField(in);
            }

            @Override
            public QueryField[] newArray(int size) {
                return new QueryField[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeInt(type);
            dest.writeString(desc);
        }

        @Override
        public String toString() {
            return "QueryField{" +
                    "code=" + code +
                    ", type=" + type +
                    ", desc=" + desc +
                    "}";
        }
    }
}
