/*
 * Parses one mobile string nested under result; it is the same payload as MobileResponse but under
 * a different top-level key.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class MobileResultResponse extends BaseHttpEntity {

    @SerializedName("result")
    public MobileResult result;

    public static class MobileResult {
        @SerializedName("mobile")
        public String mobile;
    }
}
