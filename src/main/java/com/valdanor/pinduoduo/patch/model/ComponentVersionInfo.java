package com.valdanor.pinduoduo.patch.model;

import com.google.gson.annotations.SerializedName;

/**
 * The asset component/version.json.
 */
public class ComponentVersionInfo {
    @SerializedName(value = "commit_id", alternate = {"commitId"})
    public String commitId;
}
