package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Config ab_center.exp_value_digest_config: experiment values by key and value digest, for
 * experiment responses that carry only digests (cfg_tag). expVer must equal the response's.
 */
public class ExpValueDigestConfigInfo {
    @SerializedName("exp_ver")
    public long expVer;
    @SerializedName("digest_info_map")
    public Map<String, Map<String, String>> digestInfoMap;
    @SerializedName("encrypted_digest_info_map")
    public Map<String, Map<String, String>> encryptedDigestInfoMap;
}
