/*
 * Gson model for two string lists of domains read from JSON; each getter returns its list as Gson
 * filled it, so it is null when the key is missing.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DomainConfig {

    @SerializedName("tencent_cloud_domains")
    List<String> tencentCloudDomains;

    @SerializedName("support_pdic_domains")
    List<String> supportPdicDomains;

    public List<String> getTencentCloudDomains() {
        return tencentCloudDomains;
    }

    public List<String> getSupportPdicDomains() {
        return supportPdicDomains;
    }
}
