/*
 * Generic response envelope for Gson parsing; each error field accepts either the snake_case or
 * camelCase key, and absent keys leave Java defaults.
 */
package com.valdanor.foundation.basekit.http.wrap;

import com.google.gson.annotations.SerializedName;

public class NetworkWrap {
    public static class BaseResponse<T> {
        @SerializedName(value = "error_code", alternate = "errorCode")
        public int errorCode;

        @SerializedName(value = "error_message", alternate = "errorMsg")
        public String errorMsg;

        public boolean success;

        public T data;
    }
}
