/*
 * Describes one item of a CDN check request: which component build to check, whether it is a diff
 * or full package, its compression type, and the flatSo, security level and upgrade level flags.
 * The three static builders fill the same fields from a RemoteComponentInfo and differ only in
 * diff and compressType. The diff builder also looks up the locally installed build, so the
 * request says which build the patch starts from. The @SerializedName strings are the JSON keys
 * sent to the server.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;

import java.io.Serializable;

/**
 * 一次请求可能含多个component,因此CDNCheckCompInfo是一个请求项
 *
 */
public class CDNCheckCompInfo implements Serializable {
    /**
     * 组件id
     */
    @SerializedName("component_id")
    public String uniqueName;

    /**
     * 需要 check 的 buildNo;
     */
    @SerializedName("build_no")
    public String buildNo;

    /**
     * 本地的 buildNo;
     */
    @SerializedName("old_build_no")
    public String oldBuildNo;

    /**
     * deploy Id
     */
    @SerializedName("deploy_id")
    public long deployId;

    /**
     * {@link CDNCheckCompInfo.CompressType}
     */
    @SerializedName("compress_type")
    public int compressType = 0;

    /**
     * 是否为差量更新包
     */
    @SerializedName("diff")
    public boolean diff = false;

    /**
     * 是否使用zip差分算法
     * 0:no, 1:yes
     */
    @SerializedName("diff_algorithm")
    public int diffAlgorithm = 0;

    /**
     * 是否压平更新
     */
    @SerializedName("flat_so")
    public boolean flatSo = false;

    /**
     * {@link RemoteComponentInfo#securityLevel}
     */
    @SerializedName("security_level")
    public int securityLevel;

    /**
     * 升级级别
     */
    @SerializedName("upgrade_level")
    public int upgradeLevel;

    /**
     * Builds the BR-compressed diff variant. oldBuildNo is the only field that depends on local
     * state.
     */
    public static CDNCheckCompInfo buildDiffBr(RemoteComponentInfo remoteInfo, int upgradeLevel, boolean flatSo) {
        CDNCheckCompInfo checkCompInfo = new CDNCheckCompInfo();
        checkCompInfo.diff = true;
        checkCompInfo.compressType = CompressType.TYPE_BR;
        checkCompInfo.uniqueName = remoteInfo.uniqueName;
        checkCompInfo.deployId = remoteInfo.deployId;
        checkCompInfo.buildNo = remoteInfo.buildNumber;
        // All three builders set this from the zip-diff switch, so full packages carry it too.
        checkCompInfo.diffAlgorithm = (ABUtils.isSupportZipDiff() ? 1 : 0);
        checkCompInfo.securityLevel = remoteInfo.securityLevel;
        checkCompInfo.upgradeLevel = upgradeLevel;
        checkCompInfo.flatSo = flatSo;

        // The local repository may be missing. In that case, or when there is no local record for
        // the component, the item is still returned with oldBuildNo left null.
        LocalCompRepository vitaManager = VitaContext.getVitaFileManager();

        if (vitaManager == null) {
            return checkCompInfo;
        }

        LocalComponentInfo info = vitaManager.getLocalCompInfo(checkCompInfo.uniqueName);
        if (info != null) {
            checkCompInfo.oldBuildNo = info.buildNumber;
        }

        return checkCompInfo;

    }

    /**
     * Full BR package. It has the same fields as buildDiffBr except that diff is false and no
     * local lookup is done, so oldBuildNo stays null.
     */
    public static CDNCheckCompInfo buildFullBr(RemoteComponentInfo remoteInfo, int upgradeLevel, boolean flatSo) {
        CDNCheckCompInfo checkCompInfo = new CDNCheckCompInfo();
        checkCompInfo.diff = false;
        checkCompInfo.compressType = CompressType.TYPE_BR;
        checkCompInfo.uniqueName = remoteInfo.uniqueName;
        checkCompInfo.deployId = remoteInfo.deployId;
        checkCompInfo.buildNo = remoteInfo.buildNumber;
        checkCompInfo.diffAlgorithm = (ABUtils.isSupportZipDiff() ? 1 : 0);
        checkCompInfo.securityLevel = remoteInfo.securityLevel;
        checkCompInfo.upgradeLevel = upgradeLevel;
        checkCompInfo.flatSo = flatSo;
        return checkCompInfo;
    }

    /**
     * Full 7z package, identical to buildFullBr except for compressType.
     */
    public static CDNCheckCompInfo buildFull7z(RemoteComponentInfo remoteInfo, int upgradeLevel, boolean flatSo) {
        CDNCheckCompInfo checkCompInfo = new CDNCheckCompInfo();
        checkCompInfo.diff = false;
        checkCompInfo.compressType = CompressType.TYPE_7Z;
        checkCompInfo.uniqueName = remoteInfo.uniqueName;
        checkCompInfo.deployId = remoteInfo.deployId;
        checkCompInfo.buildNo = remoteInfo.buildNumber;
        checkCompInfo.diffAlgorithm = (ABUtils.isSupportZipDiff() ? 1 : 0);
        checkCompInfo.securityLevel = remoteInfo.securityLevel;
        checkCompInfo.upgradeLevel = upgradeLevel;
        checkCompInfo.flatSo = flatSo;
        return checkCompInfo;
    }

    public interface CompressType {

        /**
         * These values are sent as compress_type and compared with the response's compressType.
         * CDNCheckHelper reacts only to TYPE_BR, and none of the builders here produces TYPE_ZIP.
         */
        int TYPE_BR = 0;
        int TYPE_ZIP = 1;
        int TYPE_7Z = 2;
    }

}
