/*
 * Parses a response that carries one mobile string nested under a data object.
 */
package com.valdanor.deliver.assignment.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class MobileResponse extends BaseHttpEntity {

    @SerializedName("data")
    public MobileData data;

    public static class MobileData {
        @SerializedName("mobile")
        public String mobile;
    }
}
