/*
 * Parses two independent string lists of remark tags under data, one keyed to users and one to
 * orders. Either list may be absent and then stays null.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class RemarkTagsResponse extends BaseHttpEntity {

    @SerializedName("data")
    public RemarkTagData data;

    public class RemarkTagData {
        @SerializedName("user_remark_tag_list")
        public List<String> userRemarkTagList;

        @SerializedName("order_remark_tag_list")
        public List<String> orderRemarkTagList;
    }
}
