/*
 * Gson model of a fetch response: a delay time, a help message and the list of latest remote
 * components, plus an isV3Fetch flag. The class is Serializable, so the list and every
 * RemoteComponentInfo in it must stay serializable for a FetchResp to serialize.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FetchResp implements Serializable {
    private static final long serialVersionUID = 7427043655302004794L;

    @SerializedName("delay_time")
    private int delayTime;

    @SerializedName("help_msg")
    private String helpMsg;

    @SerializedName("latest")
    private List<RemoteComponentInfo> latestComponents = new ArrayList<>();

    private boolean isV3Fetch = false;

    public int getDelayTime() {
        return delayTime;
    }


    public List<RemoteComponentInfo> getLatestComponents() {
        return latestComponents;
    }

    public String getHelpMsg() {
        return helpMsg;
    }

    public void setLatestComponents(List<RemoteComponentInfo> latestComponents) {
        this.latestComponents = latestComponents;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }


    public void setHelpMsg(String helpMsg) {
        this.helpMsg = helpMsg;
    }

    public boolean isV3Fetch() {
        return isV3Fetch;
    }

    public void setV3Fetch(boolean v3Fetch) {
        isV3Fetch = v3Fetch;
    }

    @Override
    public String toString() {
        // Each listed component prints through RemoteComponentInfo.toString as uniqueName:version.
        return "FetchResp{" +
                "latestComponents=" + latestComponents +
                ", delayTime=" + delayTime +
                ", isV3Fetch=" + isV3Fetch +
                ", helpMsg='" + helpMsg + '\'' +
                '}';
    }
}
