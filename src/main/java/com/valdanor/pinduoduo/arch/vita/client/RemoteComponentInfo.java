/*
 * Describes one remote component as the server delivers it, bound to JSON through Gson and carried
 * by both Android Parcel and Java serialization. Download URLs and sign keys exist in full and
 * diff variants for zip, 7z and brotli. assembleV3Info builds the full URLs and the brotli diff
 * URL from the v3 host, the build number and the locally installed record. The pair getters cache
 * each URL together with its sign key, and toLocalComponentInfo turns the component into a
 * LocalComponentInfo stamped with the current time.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RemoteComponentInfo implements Parcelable, Serializable {
    private static final long serialVersionUID = 1100137145977990501L;

    /**
     * Base path for downloads when securityLevel is not 1; AES_PATH replaces it when securityLevel
     * is 1.
     */
    private static final String PATH = "/volantis3-open/component";

    private static final String AES_PATH = "/volantis3-open/aes/component";

    @SerializedName("id")
    public long id;

    // 组件英文名称, 用于唯一组件
    @SerializedName("cpnt_id")
    public String uniqueName;

    @SerializedName("build_no")
    public String buildNumber;

    // 组件排序
    @SerializedName("cpnt_sort")
    public int sort;

    // 组件优先级排序
    @SerializedName("sort_seq")
    public int sortSeq;

    @SerializedName("version")
    public String version;


    @SerializedName("dir_name")
    public String dirName;

    //组件类型
    @SerializedName("type")
    public String type;

    @SerializedName("private_properties")
    public String privateProperties;

    /**
     * offlineFlag, releaseStatus and diffType are not written to the Parcel, so a copy built
     * through CREATOR gets their initializer values.
     */
    @SerializedName("offline")
    public boolean offlineFlag = false;

    @SerializedName("auto_upgrade")
    public boolean autoUpgrade = true;

    //backgroundDownload == 1; 后台更新
    @SerializedName("background_download")
    public boolean backgroundDownload = false;

    // 1:aes encrypt
    @SerializedName("security_level")
    public int securityLevel;

    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";

    @SerializedName("deploy_id")
    public long deployId;

    @SerializedName("security_key")
    public String securityKey;

    // 基础信息MD5摘要
    @SerializedName("basic_info_md5")
    public String basicInfoMd5;

    // project组件版本号
    @SerializedName("virtual_version")
    public String virtualVersion;

    //体系版本号
    @SerializedName("release_stage")
    public int releaseStage;

    /**
     * Each sign field pairs with the URL field of the same format and kind, and the pair getters
     * return the two together.
     */
    @SerializedName("signkey")
    private String zipFullSign = "";

    @SerializedName("signkey_sevenz")
    private String z7FullSign = "";

    @SerializedName("signkey_brotli")
    private String brotliFullSign = "";

    @SerializedName("zip_diff_signkey")
    private String zipDiffSign = "";

    @SerializedName("sevenz_diff_signkey")
    private String z7DiffSign = "";

    @SerializedName("brotli_diff_signkey")
    private String brotliDiffSign = "";

    @SerializedName("zip_diff_url")
    private String zipDiffUrl = "";

    @SerializedName("sevenz_diff_url")
    private String z7DiffUrl = "";

    @SerializedName("brotli_diff_url")
    private String brotliDiffUrl = "";

    //存储下载URL
    @SerializedName("url")
    private String zipFullUrl = "";

    @SerializedName("url_sevenz")
    private String z7FullUrl = "";

    @SerializedName("url_brotli")
    private String brotliFullUrl = "";

    @SerializedName("tags")
    public List<String> tags = new ArrayList<>();

    @SerializedName("dir_schemas")
    public List<String> schemas;

    /**
     * true 时 so 类组件的下载地址使用 /flat 目录
     */
    @SerializedName("flat_so")
    public boolean flatSo;

    //是否存在差量包
    @SerializedName("diff_flag")
    public boolean supportDiff;

    @SerializedName("release_status")
    public int releaseStatus = 2;

    /**
     * Set to true by assembleV3Info and carried through the Parcel.
     */
    public boolean isV3Comp = false;

    public String diffType = "";

    /**
     * toLocalComponentInfo copies these defaults into minAppVersion and maxAppVersion.
     */
    @SerializedName("min_app_version")
    public String minVersion = "-∞";

    @SerializedName("max_app_version")
    public String maxVersion = "+∞";

    @SerializedName("old_version_auto_upgrade")
    public boolean oldVersionAutoUpgrade;


    /**
     * Each pair is built from the URL and sign fields on first request and is left out of
     * serialization. Later changes to those fields, such as by assembleV3Info or the deprecate
     * methods, do not update a pair that is already built.
     */
    private transient Pair<String, String> z7FullPair;
    private transient Pair<String, String> z7DiffPair;
    private transient Pair<String, String> zipFullPair;
    private transient Pair<String, String> zipDiffPair;
    private transient Pair<String, String> brFullPair;
    private transient Pair<String, String> brDiffPair;

    public RemoteComponentInfo() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names; a new field must be added at the same position in both methods. Field
     * initializers run first, so fields that are not parceled keep their defaults and the cached
     * pairs start as null.
     */
    protected RemoteComponentInfo(Parcel in) {
        this.id = in.readLong();
        this.uniqueName = in.readString();
        this.buildNumber = in.readString();
        this.sort = in.readInt();
        this.sortSeq = in.readInt();
        this.version = in.readString();
        this.dirName = in.readString();
        this.type = in.readString();
        this.privateProperties = in.readString();
        this.autoUpgrade = in.readByte() != 0;
        this.backgroundDownload = in.readByte() != 0;
        this.securityLevel = in.readInt();
        this.mcmGroupEnName = in.readString();
        this.deployId = in.readLong();
        this.securityKey = in.readString();
        this.basicInfoMd5 = in.readString();
        this.virtualVersion = in.readString();
        this.releaseStage = in.readInt();
        this.tags = in.createStringArrayList();
        this.schemas = in.createStringArrayList();
        this.flatSo = in.readByte() != 0;
        this.supportDiff = in.readByte() != 0;
        this.brotliDiffUrl = in.readString();
        this.brotliDiffSign = in.readString();
        this.z7DiffUrl = in.readString();
        this.z7DiffSign = in.readString();
        this.zipDiffUrl = in.readString();
        this.zipDiffSign = in.readString();
        this.brotliFullUrl = in.readString();
        this.brotliFullSign = in.readString();
        this.z7FullUrl = in.readString();
        this.z7FullSign = in.readString();
        this.zipFullUrl = in.readString();
        this.zipFullSign = in.readString();
        this.isV3Comp = in.readByte() != 0;
        this.minVersion = in.readString();
        this.maxVersion = in.readString();
        this.oldVersionAutoUpgrade = in.readByte() != 0;
    }

    /**
     * Writes are positional: the diff URL and sign block comes before the full block, each in
     * brotli, 7z, zip order, matching the constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.uniqueName);
        dest.writeString(this.buildNumber);
        dest.writeInt(this.sort);
        dest.writeInt(this.sortSeq);
        dest.writeString(this.version);
        dest.writeString(this.dirName);
        dest.writeString(this.type);
        dest.writeString(this.privateProperties);
        dest.writeByte((byte) (autoUpgrade ? 1 : 0));
        dest.writeByte((byte) (backgroundDownload ? 1 : 0));
        dest.writeInt(this.securityLevel);
        dest.writeString(this.mcmGroupEnName);
        dest.writeLong(this.deployId);
        dest.writeString(this.securityKey);
        dest.writeString(this.basicInfoMd5);
        dest.writeString(this.virtualVersion);
        dest.writeInt(this.releaseStage);
        dest.writeStringList(this.tags);
        dest.writeStringList(this.schemas);
        dest.writeByte((byte) (flatSo ? 1 : 0));
        dest.writeByte((byte) (supportDiff ? 1 : 0));

        dest.writeString(this.brotliDiffUrl);
        dest.writeString(this.brotliDiffSign);
        dest.writeString(this.z7DiffUrl);
        dest.writeString(this.z7DiffSign);
        dest.writeString(this.zipDiffUrl);
        dest.writeString(this.zipDiffSign);

        dest.writeString(this.brotliFullUrl);
        dest.writeString(this.brotliFullSign);
        dest.writeString(this.z7FullUrl);
        dest.writeString(this.z7FullSign);
        dest.writeString(this.zipFullUrl);
        dest.writeString(this.zipFullSign);

        dest.writeByte((byte) (isV3Comp ? 1 : 0));
        dest.writeString(this.minVersion);
        dest.writeString(this.maxVersion);
        dest.writeByte((byte) (oldVersionAutoUpgrade ? 1 : 0));
    }


    /**
     * Lets Android rebuild instances and arrays from a Parcel through the protected constructor.
     */
    public static final Creator<RemoteComponentInfo> CREATOR = new Creator<RemoteComponentInfo>() {
        public RemoteComponentInfo createFromParcel(Parcel source) {
            return new RemoteComponentInfo(source);
        }

        public RemoteComponentInfo[] newArray(int size) {
            return new RemoteComponentInfo[size];
        }
    };

    /**
     * Zero, since no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints only name and version, so name a with version 1.2 prints as a:1.2.
        return uniqueName + ":" + version;
    }

    /**
     * Pairs the 7z full URL with its sign key; the pair is built once and then cached.
     */
    public Pair<String, String> getZ7FullPair() {
        if (z7FullPair == null)
            z7FullPair = Pair.create(z7FullUrl, z7FullSign);
        return z7FullPair;
    }

    public Pair<String, String> getZ7DiffPair() {
        if (z7DiffPair == null)
            z7DiffPair = Pair.create(z7DiffUrl, z7DiffSign);
        return z7DiffPair;
    }

    public Pair<String, String> getZipFullPair() {
        if (zipFullPair == null)
            zipFullPair = Pair.create(zipFullUrl, zipFullSign);
        return zipFullPair;
    }

    public Pair<String, String> getZipDiffPair() {
        if (zipDiffPair == null)
            zipDiffPair = Pair.create(zipDiffUrl, zipDiffSign);
        return zipDiffPair;
    }

    public Pair<String, String> getBrFullPair() {
        if (brFullPair == null)
            brFullPair = Pair.create(brotliFullUrl, brotliFullSign);
        return brFullPair;
    }

    public Pair<String, String> getBrDiffPair() {
        if (brDiffPair == null)
            brDiffPair = Pair.create(brotliDiffUrl, brotliDiffSign);
        return brDiffPair;
    }

    /**
     * Copies the naming, version, type and metadata fields into a new LocalComponentInfo.
     * upgradeType is 1 when autoUpgrade is true and 0 otherwise, and the install time is the
     * current clock. The tags and schemas lists are shared by reference, not copied. URLs, sign
     * keys, id, sort values and security fields are not carried over.
     */
    public static LocalComponentInfo toLocalComponentInfo(RemoteComponentInfo remoteComponentInfo) {
        LocalComponentInfo localComponentInfo = new LocalComponentInfo();
        localComponentInfo.uniqueName = remoteComponentInfo.uniqueName;
        localComponentInfo.dirName = remoteComponentInfo.dirName;
        localComponentInfo.version = remoteComponentInfo.version;
        localComponentInfo.type = remoteComponentInfo.type;
        localComponentInfo.buildNumber = remoteComponentInfo.buildNumber;
        localComponentInfo.privateProperties = remoteComponentInfo.privateProperties;
        localComponentInfo.upgradeType = remoteComponentInfo.autoUpgrade ? 1 : 0;
        localComponentInfo.mcmGroupEnName = remoteComponentInfo.mcmGroupEnName;
        localComponentInfo.schemas = remoteComponentInfo.schemas;
        localComponentInfo.tags = remoteComponentInfo.tags;
        localComponentInfo.setInstallTime(System.currentTimeMillis());
        localComponentInfo.flatSo = remoteComponentInfo.flatSo;
        localComponentInfo.basicInfoMd5 = remoteComponentInfo.basicInfoMd5;
        localComponentInfo.minAppVersion = remoteComponentInfo.minVersion;
        localComponentInfo.maxAppVersion = remoteComponentInfo.maxVersion;
        return localComponentInfo;
    }

    /**
     * Marks the component as v3 and builds its download URLs from the v3 host. The base is the
     * host plus AES_PATH when securityLevel is 1, and the host plus PATH otherwise. A /flat
     * segment is added to the full URLs only when VitaUtils.isV64OrV7aPackage(uniqueName) holds
     * and flatSo is true.
     */
    public void assembleV3Info() {
        isV3Comp = true;
        String v3Host = VitaContext.getVitaProvider().provideV3ComponentDownloadHost();
        String dispatchURL = v3Host + (securityLevel == 1 ? AES_PATH : PATH);
        String supportedABIDir = "";
        if (VitaUtils.isV64OrV7aPackage(uniqueName) && flatSo) {
            supportedABIDir = "/flat";
        }

        // Example: with base B, no /flat segment, build 12 and name c, the three full URLs become
        // B/12/c.br, B/12/c.7z and B/12/c.zip.
        brotliFullUrl = dispatchURL + supportedABIDir + SafeFormatUtils.safeFormat("/%s/%s.%s", buildNumber, uniqueName, "br");
        z7FullUrl = dispatchURL + supportedABIDir + SafeFormatUtils.safeFormat("/%s/%s.%s", buildNumber, uniqueName, "7z");
        zipFullUrl = dispatchURL + supportedABIDir + SafeFormatUtils.safeFormat("/%s/%s.%s", buildNumber, uniqueName, "zip");

        // The locally installed record decides whether a diff can be built against it.
        LocalComponentInfo localInfo = VitaContext.getVitaFileManager().getLocalCompInfo(uniqueName);

        // 差量包需要本地有可用的基线包
        boolean isHavLocalBaseLine = localInfo != null && (!VitaUtils.isV64OrV7aPackage(uniqueName) || localInfo.flatSo || !TextUtils.isEmpty(localInfo.getAbsFilesDir()));
        // Overwrites any supportDiff value from JSON; a baseline whose build number equals the
        // remote one gives no diff.
        this.supportDiff = isHavLocalBaseLine && !TextUtils.equals(localInfo.buildNumber, this.buildNumber);
        if (supportDiff) {
            // Only the brotli diff URL is built, and without the /flat segment, so the other diff
            // URLs keep their earlier values. Example: local build 10, remote build 12 and name c
            // give base/diff/0/10/12/c.br, and an empty local build number is written as 0.
            brotliDiffUrl = dispatchURL + SafeFormatUtils.safeFormat("/diff/0/%s/%s/%s.%s", TextUtils.isEmpty(localInfo.buildNumber) ? "0" : localInfo.buildNumber, buildNumber, uniqueName, "br");
        }
    }

    /**
     * Empties the brotli diff URL; a brotli diff pair that is already cached keeps the old URL.
     */
    public void deprecateBrDiff() {
        this.brotliDiffUrl = "";
    }

    /**
     * Empties the brotli full URL, and a brotli full pair that is already cached likewise keeps
     * the old URL.
     */
    public void deprecateBrDFull() {
        this.brotliFullUrl = "";
    }
}
