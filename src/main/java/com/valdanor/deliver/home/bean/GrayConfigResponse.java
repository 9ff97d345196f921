/*
 * Gson maps the response's result object, whose in_gray boolean is the only field this class
 * carries.
 */
package com.valdanor.deliver.home.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class GrayConfigResponse extends BaseHttpEntity {
    @SerializedName("result")
    public GrayConfigResult result;

    public static class GrayConfigResult {
        @SerializedName("in_gray")
        public boolean inGray;
    }
}
