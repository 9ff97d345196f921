/*
 * Gson model of the pull response body: the user's sequence number, the latest component meta
 * info, the names of abandoned components and a help message that MetaInfoDataCenter logs. The
 * lists start empty, so a body that omits them yields empty lists rather than null.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PullResp implements Serializable {
    @SerializedName("user_seq")
    private int userSeq = 0;
    @SerializedName("latest")
    private final List<V3RespCompInfo> latest = new ArrayList<>();
    @SerializedName("abandon_list")
    private final List<String> abandonList = new ArrayList<>();
    @SerializedName("help_msg")
    private String helpMsg;

    public int getUserSeq() {
        return userSeq;
    }

    public List<V3RespCompInfo> getLatest() {
        return latest;
    }

    public List<String> getAbandonList() {
        return abandonList;
    }

    public String getHelpMsg() {
        return helpMsg;
    }

}
