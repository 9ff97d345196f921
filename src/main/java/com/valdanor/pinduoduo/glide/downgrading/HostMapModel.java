package com.valdanor.pinduoduo.glide.downgrading;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of host_map_list: the host a request goes to instead of the original one while
 * downgraded.
 */
public class HostMapModel {

    @SerializedName("host")
    private String host;

    @SerializedName("map_host")
    private String mapHost;

    public String getHost() {
        return host;
    }

    public String getMapHost() {
        return mapHost;
    }
}
