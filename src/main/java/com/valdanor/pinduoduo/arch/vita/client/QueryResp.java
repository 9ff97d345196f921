/*
 * Gson model of a query response holding the latest remote components, offline index entries, an
 * abandon list of strings and a help message. The lists start empty, so a response that omits one
 * of these keys yields an empty list instead of null. The setters, though, store whatever they are
 * given, null included.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryResp implements Serializable {
    private static final long serialVersionUID = 4529941730127890382L;

    @SerializedName("latest")
    private List<RemoteComponentInfo> latestComponents = new ArrayList<>();

    @SerializedName("indices")
    private List<OfflineIndexComponentInfo> indices = new ArrayList<>();
    @SerializedName("abandon_list")
    private List<String> abandonList = new ArrayList<>();

    @SerializedName("help_msg")
    private String helpMsg;

    public List<RemoteComponentInfo> getLatestComponents() {
        return latestComponents;
    }

    public List<OfflineIndexComponentInfo> getIndices() {
        return indices;
    }

    public List<String> getAbandonList() {
        return abandonList;
    }

    public String getHelpMsg() {
        return helpMsg;
    }


    public void setLatestComponents(List<RemoteComponentInfo> latestComponents) {
        this.latestComponents = latestComponents;
    }

    public void setIndices(List<OfflineIndexComponentInfo> indices) {
        this.indices = indices;
    }

    public void setAbandonList(List<String> abandonList) {
        this.abandonList = abandonList;
    }

    public void setHelpMsg(String helpMsg) {
        this.helpMsg = helpMsg;
    }


    /**
     * The lists print through their elements' toString, so remote components appear as
     * uniqueName:version.
     */
    @Override
    public String toString() {
        return "QueryResp{" +
                "latestComponents=" + latestComponents +
                ", indices=" + indices +
                ", abandonList=" + abandonList +
                ", helpMsg='" + helpMsg + '\'' +
                '}';
    }
}
