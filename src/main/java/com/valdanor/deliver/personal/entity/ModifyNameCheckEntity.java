/*
 * Result of a name-change check: data says whether the change passed, and if it did not, gives a
 * reason and a URL to open.
 */
package com.valdanor.deliver.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class ModifyNameCheckEntity extends BaseHttpEntity {
    /**
     * Maps the JSON "data" object explicitly, matching the key names used inside the nested class.
     */
    @SerializedName("data")
    public ModifyNameCheckData data;

    public static class ModifyNameCheckData {
        /**
         * 是否通过审核
         */
        @SerializedName("pass_flag")
        public boolean passFlag;
        /**
         * 拒绝原因
         */
        @SerializedName("reject_reason")
        public String rejectReason;
        /**
         * 拒绝后页面跳转url
         */
        @SerializedName("jump_url")
        public String jumpUrl;
    }

}
