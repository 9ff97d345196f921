/*
 * Serializable base for patch descriptions parsed by Gson, holding the download and version fields
 * shared by patch types; each field maps to the JSON key in its annotation.
 */
package com.valdanor.pinduoduo.patch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class BasePatchInfo implements Serializable {
    @SerializedName("url")
    public String url;
    @SerializedName("md5")
    public String md5;
    @SerializedName("size")
    public long size;
    @SerializedName("version")
    public String version;
    @SerializedName("build_no")
    public int buildNo;
    @SerializedName("server_time")
    public long serverTime;
}
