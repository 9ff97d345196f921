package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of "ip_strategy": the IPs a domain may be downgraded to. match_type 0 is an exact
 * domain, 1 a regular expression.
 */
public class IpDowngradeAddress {
    @SerializedName("domain")
    private String domain;

    @SerializedName("match_type")
    private int matchType;

    @SerializedName("ip_list")
    private List<String> ipList;

    public String getDomain() {
        return domain;
    }

    public int getMatchType() {
        return matchType;
    }

    public List<String> getIpList() {
        return ipList;
    }
}
