package com.valdanor.foundation.basekit.secure;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class MetaInfoResponse {

    @SerializedName("pdd_id")
    private String pddId;
    @SerializedName("server_time")
    private long serverTime;
    @SerializedName("ext_data")
    private JsonObject extData;

    public String getPddId() {
        return pddId;
    }

    public void setPddId(String pddId) {
        this.pddId = pddId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public JsonObject getExtData() {
        return extData;
    }

    public void setExtData(JsonObject extData) {
        this.extData = extData;
    }

    @Override
    public String toString() {
        return "MetaInfoResponse{" +
                "pddId='" + pddId + '\'' +
                ", serverTime=" + serverTime +
                ", extData=" + extData +
                '}';
    }
}
