/*
 * Parses a list of tabs nested under result, each pairing an int code with a display description.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class TabListResponse extends BaseHttpEntity {

    @SerializedName("result")
    public TabListResult result;

    public static class TabListResult {
        @SerializedName("tab_list")
        public List<TabItem> tabList;
    }

    public static class TabItem {
        /**
         * Taken straight from JSON; no mapping of codes to tabs happens here.
         */
        @SerializedName("code")
        public int code;

        @SerializedName("desc")
        public String desc;
    }
}
