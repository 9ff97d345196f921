/*
 * Gson-mapped config entity that reads an API blacklist and a host whitelist, each a list of
 * strings.
 */
package com.valdanor.startup.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LongLinkConfigEntity {
    // 黑名单Api
    @SerializedName("api_blacklist")
    public List<String> apiBlacklist;

    // 白名单host
    @SerializedName("host_whitelist")
    public List<String> hostWhiteList;
}
