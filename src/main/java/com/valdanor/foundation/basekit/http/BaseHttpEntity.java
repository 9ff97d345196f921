/*
 * Response envelope that Gson fills: error_code or errorCode, error_message or errorMsg, and
 * success. verifyAuthToken maps by its own field name.
 */
package com.valdanor.foundation.basekit.http;

import com.google.gson.annotations.SerializedName;

public class BaseHttpEntity {
    @SerializedName(value = "error_code", alternate = {"errorCode"})
    public int errorCode;
    @SerializedName(value = "error_message", alternate = {"errorMsg"})
    public String errorMsg;
    @SerializedName("success")
    public boolean success;
    public String verifyAuthToken;
}
