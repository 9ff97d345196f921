/*
 * Gson model of an HTTP response whose data object carries one integer sign_status field.
 */
package com.valdanor.foundation;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class SignResponse extends BaseHttpEntity {
    @SerializedName("data")
    public SignData data;

    public class SignData {
        @SerializedName("sign_status")
        public int signStatus;

        public SignData() {
        }
    }
}
