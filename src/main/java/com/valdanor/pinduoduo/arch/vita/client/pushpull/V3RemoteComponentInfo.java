package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

/**
 * 每一个 {@link V3RemoteComponentInfo} 对应一份远端的组件信息，这份组件信息可能是灰度组件信息也可能是非灰度的组件信息。
 * 具体的分别是通过 {@link V3RespCompInfo} 内 build 的两个方法来区分的：
 * 1. {@link V3RespCompInfo#buildGrayCompInfo()} 获取灰度
 * 2. {@link V3RespCompInfo#buildReleaseCompInfo()} 非灰度
 */
public class V3RemoteComponentInfo extends RemoteComponentInfo {

    @SerializedName("operation")
    public int operation;

    /**
     * 0 代表需要拼接下载地址
     */
    @SerializedName("use_url")
    public int useUrl;

    /**
     * Only exactly 0 asks for URL assembly. An absent use_url field also leaves 0, and any other
     * value does not.
     */
    public boolean isNeedAssembleUrl() {
        return useUrl == 0;
    }

}
