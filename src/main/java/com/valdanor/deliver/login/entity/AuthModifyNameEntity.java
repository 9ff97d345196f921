/*
 * Gson model of a response whose data object carries one image URL, read from the JSON key
 * face_url.
 */
package com.valdanor.deliver.login.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class AuthModifyNameEntity extends BaseHttpEntity {
    @SerializedName("data")
    public Data data;

    public static class Data{
        @SerializedName("face_url")
        public String faceUrl;
    }
}
