/*
 * Records one component update download: the size and timings of each stage (network, decrypt,
 * decompress, patch, patch upgrade, signature check), flags for the download mode and zip-diff
 * handling, and the remote info and local version it was built from. It implements both Parcelable
 * and Serializable. The Parcel constructor and writeToParcel must read and write fields in exactly
 * the same order and types, so a new field has to go at the matching position in both.
 * reWritedHost is not written to the Parcel, so it is null on any instance rebuilt from one.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.io.Serializable;

public class CompDownloadInfo implements Parcelable, Serializable {
    /**
     * 更新是否降级
     */
    public boolean isDegrade = false;
    /**
     * 处于下载状态的组件的关键信息
     */
    public Pair<String, String> downloadingMeta = Pair.create("", "");
    /**
     * 更新包是否立即下载
     */
    public boolean downloadImmediately = false;
    /**
     * 下载优先级
     */
    public int downloadPriority = 2;
    /**
     * 更新包的大小
     */
    public float downloadSize = 0;
    /**
     * 下载组件包耗时
     */
    public long downloadTime = 0;
    /**
     * 下载组件包的地址
     */
    public String downloadUrl;
    /**
     * 解密耗时
     */
    public long decryptTime = 0;
    /**
     * 解压耗时
     */
    public long decompressTime = 0;
    /**
     * 差量patch耗时
     */
    public long patchTime = 0;
    /**
     * 差量合并后升级耗时
     */
    public long patchUpgradeTime = 0;
    /**
     * 是否支持zipDiffPatch
     */
    public boolean isSupportZipDiff = false;
    /**
     * 是否是zipDiffPatch包
     */
    public boolean isZipDiffPackage = false;
    /**
     * zipdiff包里面含有的文件列表
     */
    public String zipDiffFiles = "";
    /**
     * 下载开始时间
     */
    public long startTime;
    /**
     * 下载的网络耗时
     */
    public long downloadNetTime = 0;
    /**
     * 下载是否因超时而放弃静默下载
     */
    public boolean downloadIsJumpSuspend = false;
    /**
     * 下载是否因切后台而放弃静默下载
     */
    public boolean downloadIsBgSuspend = false;
    /**
     * 远端组件信息
     */
    public RemoteComponentInfo remoteInfo;
    public String localVersion;
    public boolean isFrag;
    public long verifySignSize;
    public long verifySignTime;
    public boolean verifySignResult;
    public String reWritedHost;

    protected CompDownloadInfo(Parcel in) {
        // Rebuilds the pair from two consecutive strings, matching the first-then-second order
        // writeToParcel uses.
        downloadingMeta = Pair.create(in.readString(), in.readString());
        startTime = in.readLong();
        remoteInfo = in.readParcelable(RemoteComponentInfo.class.getClassLoader());
        localVersion = in.readString();
        // Each boolean travels as one byte, written as 1 or 0. Any nonzero byte reads back as
        // true.
        isDegrade = in.readByte() != 0;
        downloadImmediately = in.readByte() != 0;
        downloadPriority = in.readInt();
        downloadSize = in.readFloat();
        downloadTime = in.readLong();
        downloadUrl = in.readString();
        decryptTime = in.readLong();
        decompressTime = in.readLong();
        patchTime = in.readLong();
        patchUpgradeTime = in.readLong();
        isSupportZipDiff = in.readByte() != 0;
        isZipDiffPackage = in.readByte() != 0;
        zipDiffFiles = in.readString();
        isFrag = in.readByte() != 0;
        verifySignSize = in.readLong();
        verifySignTime = in.readLong();
        verifySignResult = in.readByte() != 0;
        // downloadNetTime and the two suspend flags come after the signature fields rather than in
        // declaration order. writeToParcel writes them in this same order, and the two must stay
        // aligned.
        downloadNetTime = in.readLong();
        downloadIsJumpSuspend = in.readByte() != 0;
        downloadIsBgSuspend = in.readByte() != 0;
    }

    /**
     * Sets only the remote info and local version. Every other field keeps its declared default,
     * for example downloadPriority 2, an empty-string downloadingMeta pair and zero for each
     * timing.
     */
    public CompDownloadInfo(RemoteComponentInfo remoteInfo, String localVersion) {
        this.remoteInfo = remoteInfo;
        this.localVersion = localVersion;
    }

    private static final long serialVersionUID = -740420783211091287L;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reads first and second directly, so downloadingMeta must be non-null here. It starts as
        // a pair of empty strings.
        dest.writeString(downloadingMeta.first);
        dest.writeString(downloadingMeta.second);
        dest.writeLong(startTime);
        // Written with remoteInfo's own Parcelable support. The Parcel constructor reads it back
        // using that class's class loader.
        dest.writeParcelable(remoteInfo, flags);
        dest.writeString(localVersion);
        dest.writeByte((byte) (isDegrade ? 1 : 0));
        dest.writeByte((byte) (downloadImmediately ? 1 : 0));
        dest.writeInt(downloadPriority);
        dest.writeFloat(downloadSize);
        dest.writeLong(downloadTime);
        dest.writeString(downloadUrl);
        dest.writeLong(decryptTime);
        dest.writeLong(decompressTime);
        dest.writeLong(patchTime);
        dest.writeLong(patchUpgradeTime);
        dest.writeByte((byte) (isSupportZipDiff ? 1 : 0));
        dest.writeByte((byte) (isZipDiffPackage ? 1 : 0));
        dest.writeString(zipDiffFiles);
        dest.writeByte((byte) (isFrag ? 1 : 0));
        dest.writeLong(verifySignSize);
        dest.writeLong(verifySignTime);
        dest.writeByte((byte) (verifySignResult ? 1 : 0));
        dest.writeLong(downloadNetTime);
        dest.writeByte((byte) (downloadIsJumpSuspend ? 1 : 0));
        dest.writeByte((byte) (downloadIsBgSuspend ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Creator required by the Parcelable contract. It delegates to the protected Parcel
     * constructor, so the field order lives in one place.
     */
    public static final Creator<CompDownloadInfo> CREATOR = new Creator<CompDownloadInfo>() {
        @Override
        public CompDownloadInfo createFromParcel(Parcel in) {
            return new CompDownloadInfo(in);
        }

        @Override
        public CompDownloadInfo[] newArray(int size) {
            return new CompDownloadInfo[size];
        }
    };
}
