/*
 * Gson model of a Titan push body: the user sequence number that handlePush compares with the
 * local one, the updated component entries, and the target environment, which stays PROD when the
 * body omits user_env.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushResp implements Serializable {
    @SerializedName("user_seq")
    private int userSeq = 0;
    @SerializedName("latest")
    private List<V3RemoteComponentInfo> latest = new ArrayList<>();
    @SerializedName("user_env")
    private String env = "PROD";

    public int getUserSeq() {
        return userSeq;
    }

    public List<V3RemoteComponentInfo> getLatest() {
        return latest;
    }

    public String getEnv() {
        return env;
    }
}
