package com.valdanor.pinduoduo.glide.image;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of default_address: a built-in address of a host, used when DNS is downgraded.
 */
public class DowngradingHostModel {

    @SerializedName("host")
    private String host;

    @SerializedName("ips")
    private java.util.List<String> ips;

    public String getHost() {
        return host;
    }

    public java.util.List<String> getIps() {
        return ips;
    }
}
