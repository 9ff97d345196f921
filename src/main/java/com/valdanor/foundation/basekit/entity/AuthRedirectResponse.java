/*
 * Gson-mapped response with the same JSON keys as AuthCheckResponse, but auth_type is read as a
 * number.
 */
package com.valdanor.foundation.basekit.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class AuthRedirectResponse extends BaseHttpEntity {
    @SerializedName("data")
    public AuthRedirectData authData;

    public static class AuthRedirectData {
        @SerializedName("need_auth")
        public boolean needAuth;

        /**
         * If the server sends a non-numeric auth_type, Gson parsing of this field fails.
         */
        @SerializedName("auth_type")
        public int authType;

        @SerializedName("jump_url")
        public String jumpUrl;
    }
}
