/*
 * Full patch upgrade description parsed from server JSON by Gson, extending the base download
 * fields with version, rollback, targeting and experiment data. toString prints every own and
 * inherited field on one line for logging.
 */
package com.valdanor.pinduoduo.patch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PatchUpgradeInfo extends BasePatchInfo implements Serializable {
    @SerializedName("patch_version")
    public long patchVersion;
    /**
     * The JSON key is rollback while the field is named clearFlag; renaming the field keeps the
     * mapping only while the annotation stays.
     */
    @SerializedName("rollback")
    public boolean clearFlag;
    @SerializedName("trigger")
    public int trigger;
    @SerializedName("type")
    public int type;
    @SerializedName("commit_id")
    public String commitId;
    @SerializedName("internal_no")
    public String internalNo;
    @SerializedName("apply_process")
    public int applyProcess;
    @SerializedName("processes")
    public List<String> processes;
    /**
     * 补丁描述
     */
    @SerializedName("release_note")
    public String releaseNote;

    /**
     * This default stays false, and patchSeq stays 0, when the JSON omits the key, since Gson
     * leaves absent fields untouched.
     */
    @SerializedName("isDebug")
    public boolean isDebug = false;

    @SerializedName("patch_seq")
    public int patchSeq = 0;

    //AB实验结果
    @SerializedName("ab_result")
    public PatchExperiment abResult;

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, nulls print as null, and abResult prints through
        // its own toString.
        return "PatchUpgradeInfo{" +
                "patchVersion=" + this.patchVersion +
                ", clearFlag=" + this.clearFlag +
                ", trigger=" + this.trigger +
                ", type=" + this.type +
                ", commitId='" + this.commitId + '\'' +
                ", internalNo='" + this.internalNo + '\'' +
                ", applyProcess=" + this.applyProcess +
                ", processes=" + this.processes +
                ", releaseNote='" + this.releaseNote + '\'' +
                ", isDebug=" + this.isDebug +
                ", patchSeq=" + this.patchSeq +
                ", abResult=" + this.abResult +
                ", md5='" + this.md5 + '\'' +
                ", size=" + this.size +
                ", url='" + this.url + '\'' +
                ", version='" + this.version + '\'' +
                ", buildNo=" + this.buildNo +
                ", serverTime=" + this.serverTime +
                '}';
    }
}
