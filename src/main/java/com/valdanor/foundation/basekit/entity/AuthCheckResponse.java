/*
 * Gson-mapped response whose data object says whether auth is needed, the auth type as a string,
 * and a jump URL.
 */
package com.valdanor.foundation.basekit.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class AuthCheckResponse extends BaseHttpEntity {
    @SerializedName("data")
    public AuthCheckData authData;

    public static class AuthCheckData {
        @SerializedName("need_auth")
        public boolean needAuth;

        @SerializedName("auth_type")
        public String authType;

        @SerializedName("jump_url")
        public String jumpUrl;
    }
}
