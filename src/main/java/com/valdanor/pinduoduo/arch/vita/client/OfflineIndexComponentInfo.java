/*
 * Gson model of a component's index file: name, version, build number, index download URL and
 * index sign key, all defaulting to empty strings. Instances come either from JSON or from
 * fromV3RemoteComp, which derives the index URL from a RemoteComponentInfo. When built by
 * fromV3RemoteComp the sign key stays empty until setIndexSignKey fills it.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.io.Serializable;

/**
 * 新体系用于做offline的组件于RemoteComponentInfo区分开来
 */
public class OfflineIndexComponentInfo implements Serializable {
    // 组件英文名称，用于唯一组件
    @SerializedName("cpnt_id")
    private String uniqueName = "";


    @SerializedName("version")
    private String version = "";

    @SerializedName("build_no")
    private String buildNumber = "";

    // 索引文件下载地址
    @SerializedName("index_url")
    private String indexUrl = "";

    // 索引文件校验码
    @SerializedName("index_signkey")
    private String indexSignKey = "";

    public String getUniqueName() {
        return uniqueName;
    }

    public String getBuildNumber() {
        return buildNumber;
    }


    public String getIndexSignKey() {
        return indexSignKey;
    }

    public String getIndexUrl() {
        return indexUrl;
    }

    public String getVersion() {
        return version;
    }

    /**
     * A null build number or version becomes an empty string before formatting, while uniqueName
     * is copied unchanged. Example: with host H, build 7 and name c, indexUrl becomes H followed
     * by the index path ending in /7/c.zip.
     */
    public static OfflineIndexComponentInfo fromV3RemoteComp(RemoteComponentInfo info) {
        OfflineIndexComponentInfo indexComponentInfo = new OfflineIndexComponentInfo();
        indexComponentInfo.buildNumber = info.buildNumber == null ? "" : info.buildNumber;
        indexComponentInfo.uniqueName = info.uniqueName;
        indexComponentInfo.version = info.version == null ? "" : info.version;
        indexComponentInfo.indexUrl = SafeFormatUtils.safeFormat(VitaContext.getVitaProvider().provideV3ComponentDownloadHost() + "/volantis3-open/component/index/%s/%s.zip",indexComponentInfo.buildNumber,indexComponentInfo.uniqueName);
        return indexComponentInfo;
    }

    /**
     * The only setter, because fromV3RemoteComp has no sign key to copy from the remote record.
     */
    public void setIndexSignKey(String indexSignKey) {
        this.indexSignKey = indexSignKey;
    }
}
