/*
 * Gson model of an authentication response. Its result object carries a ticket, plus a masked
 * mobile and a masked name that are read under their field names.
 */
package com.valdanor.deliver.login.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class AuthEntity extends BaseHttpEntity {
    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("ticket")
        public String ticket;
        //脱敏手机号
        public String fuzzyMobile;
        //脱敏昵称
        public String fuzzyName;
    }
}
