/*
 * Gson model of the CDN check response, holding one CDNCheckCompResult per checked item.
 * CDNCheckHelper matches each result back to a component by compId and buildNo.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CDNCheckResp implements Serializable {

    /**
     * Starts as an empty list. CDNCheckHelper still iterates it through SafeCollections in case it
     * arrives as null.
     */
    @SerializedName("components")
    public List<CDNCheckCompResult> objectList = new ArrayList<>();

    /**
     * allowDownload decides whether the matching component is kept. code, diff and compressType
     * matter only when it is false: together they select which BR package, diff or full, gets
     * deprecated.
     */
    public static class CDNCheckCompResult implements Serializable {
        /**
         * vita组件名
         */
        @SerializedName("component_id")
        public String compId;
        /**
         * 请求响应的 buildNo
         */
        @SerializedName("build_no")
        public String buildNo;
        /**
         * 响应的结果状态
         */
        @SerializedName("success")
        public boolean allowDownload;

        /**
         * 请求是否为差量更新
         */
        @SerializedName("diff")
        public boolean diff = false;

        /**
         * 同 {@link CDNCheckCompInfo#compressType}
         */
        @SerializedName("compress_type")
        public int compressType = 0;

        /**
         * 错误码, 见 {@link CDNCheckHelper}
         */
        @SerializedName("code")
        public int code;

        /**
         * 差量算法
         * 1: zip diff
         */
        @SerializedName("diff_algorithm")
        public int diffAlgorithm;

        /**
         * 是否压平更新
         */
        @SerializedName("flat_so")
        public boolean flatSo;

        /**
         * {@link RemoteComponentInfo#securityLevel}
         */
        @SerializedName("security_level")
        public int securityLevel;
    }

}
