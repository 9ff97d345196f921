/*
 * Gson model of a login response whose result, matched by field name, gives the user id from
 * userId and the token.
 */
package com.valdanor.deliver.login.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class LoginResponse extends BaseHttpEntity {

    public LoginData result;

    public static class LoginData {
        @SerializedName("userId")
        public String uid;

        @SerializedName("token")
        public String token;
    }

}
