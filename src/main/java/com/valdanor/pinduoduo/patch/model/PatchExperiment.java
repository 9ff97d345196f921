package com.valdanor.pinduoduo.patch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A/B experiment attached to a patch: the vids that get it and those that roll it back.
 */
public class PatchExperiment implements Serializable {
    @SerializedName("exp_key")
    public String expKey;
    @SerializedName("hit_vid")
    public long hitVid;
    @SerializedName("hit_vids")
    public List<Long> hitVids;
    @SerializedName("rollback_vids")
    public List<Long> rollbackVids;
    @SerializedName("rollback_enabled")
    public boolean rollbackEnabled;

    @Override
    public String toString() {
        return "PatchExperiment{expKey='" + expKey + "', hitVid=" + hitVid + ", hitVids=" + hitVids
                + ", rollbackVids=" + rollbackVids + ", rollbackEnabled=" + rollbackEnabled + '}';
    }
}
