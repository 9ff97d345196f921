/*
 * Gson-mapped holder for remote settings: release and non-release URLs for three upload targets
 * plus a heap-dump bucket tag. Each field reads the JSON key of the same name, and a missing key
 * leaves it null.
 */
package com.valdanor.pinduoduo.apm.common;

import com.google.gson.annotations.SerializedName;

public class RemoteUrlConfig {

    @SerializedName("releaseDemetonUrl")
    public String releaseDemetonUrl;

    @SerializedName("nonReleaseDemetonUrl")
    public String nonReleaseDemetonUrl;

    @SerializedName("releaseMmrUrl")
    public String releaseMmrUrl;

    @SerializedName("nonReleaseMmrUrl")
    public String nonReleaseMmrUrl;

    @SerializedName("releaseSceneUrl")
    public String releaseSceneUrl;

    @SerializedName("nonReleaseSceneUrl")
    public String nonReleaseSceneUrl;

    @SerializedName("hprofBucketTag")
    public String hprofBucketTag;

}
