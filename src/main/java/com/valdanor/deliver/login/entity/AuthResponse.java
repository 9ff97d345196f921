/*
 * Gson model of a response whose data object, matched by field name, holds the URL read from
 * authenticate_url.
 */
package com.valdanor.deliver.login.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class AuthResponse extends BaseHttpEntity {

    public Data data;

    public static class Data {
        @SerializedName("authenticate_url")
        public String authenticateUrl;
    }
}
