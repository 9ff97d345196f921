/*
 * Represents one component from the V3 push/pull API: base fields shared by all its versions plus
 * a list of records, each with a version and a release status of 1 for gray or 2 for release.
 * buildGrayCompInfo and buildReleaseCompInfo turn records into V3RemoteComponentInfo objects.
 * updateRemoteInfo merges a pushed V3RemoteComponentInfo back in, overwriting the base fields and
 * replacing records by status. isValid checks the records against the running app, and
 * hasNewVersion checks them against a given version. Both classes are Gson-mapped and Parcelable,
 * and each keeps its read and write orders in step.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 从V3版本推送拉取接口下发的组件信息
 */
public class V3RespCompInfo implements Parcelable, Serializable {
    // 组件 ID  目前用于组件的唯一标识
    @SerializedName("cpnt_id")
    public String compId = "";
    // 是否自动升级
    @SerializedName("auto_upgrade")
    public boolean autoUpgrade = true;
    // 后台下载
    @SerializedName("background_download")
    public boolean backgroundDownload = false;
    // 组件排序
    @SerializedName("cpnt_sort")
    public int sort;
    // 分组内排序字段
    @SerializedName("sort_seq")
    public int sortSeq;
    // 组件类型
    @SerializedName("type")
    public String type;
    // 组件存储目录名
    @SerializedName("dir_name")
    public String dirName;
    // MCM 组名
    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";
    // 组件私有属性，仅透传
    @SerializedName("private_properties")
    public String privateProperties;
    /**
     * Readers below always take the first record that has a given status.
     */
    @SerializedName("release_list")
    public List<V3CompRecord> recordList = new ArrayList<>();
    // 该组件对应的标签
    @SerializedName("tags")
    public List<String> tags = new ArrayList<>();
    // 目录 schema 列表
    @SerializedName("dir_schemas")
    public List<String> schemas;
    // 基础信息 MD5
    @SerializedName("basic_info_md5")
    public String basicInfoMd5;
    // 旧版本自动升级标识
    @SerializedName("old_version_auto_upgrade")
    public boolean oldVersionAutoUpgrade;
    // 虚拟版本
    @SerializedName("virtual_version")
    public String virtualVersion;

    /**
     * Keeps the field defaults, such as autoUpgrade true and empty tag and record lists.
     */
    public V3RespCompInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misreads every later field.
     */
    protected V3RespCompInfo(Parcel in) {
        compId = in.readString();
        autoUpgrade = in.readByte() != 0;
        backgroundDownload = in.readByte() != 0;
        sort = in.readInt();
        sortSeq = in.readInt();
        type = in.readString();
        dirName = in.readString();
        mcmGroupEnName = in.readString();
        privateProperties = in.readString();
        basicInfoMd5 = in.readString();
        recordList = in.createTypedArrayList(V3CompRecord.CREATOR);
        tags = in.createStringArrayList();
        schemas = in.createStringArrayList();
        oldVersionAutoUpgrade = in.readByte() != 0;
        virtualVersion = in.readString();
    }

    /**
     * Builds a component with a single record whose status is copied from the incoming info
     * unchanged, unlike the update methods, which force it to 1 or 2.
     */
    public V3RespCompInfo(V3RemoteComponentInfo pullApiCompInfo) {
        updateBaseInfo(pullApiCompInfo);
        recordList = new ArrayList<>();
        V3CompRecord record = new V3CompRecord(pullApiCompInfo);
        recordList.add(record);
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel through the protected constructor.
     */
    public static final Creator<V3RespCompInfo> CREATOR = new Creator<V3RespCompInfo>() {
        @Override
        public V3RespCompInfo createFromParcel(Parcel in) {
            return new V3RespCompInfo(in);
        }

        @Override
        public V3RespCompInfo[] newArray(int size) {
            return new V3RespCompInfo[size];
        }
    };

    /**
     * Returns the first release record as a full info, or null if none exists; applyPull calls
     * both builders, so a component with both kinds of record yields two entries.
     */
    public V3RemoteComponentInfo buildReleaseCompInfo() {
        V3RemoteComponentInfo pullApiCompInfo;
        Iterator<V3CompRecord> iterator = SafeCollections.iterator(recordList);
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            if (record.releaseStatus == 2) {
                pullApiCompInfo = buildRemoteInfo(record);
                pullApiCompInfo.releaseStatus = 2;
                return pullApiCompInfo;
            }
        }

        return null;
    }

    public V3RemoteComponentInfo buildGrayCompInfo() {
        V3RemoteComponentInfo pullApiCompInfo;
        Iterator<V3CompRecord> iterator = SafeCollections.iterator(recordList);
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            if (record.releaseStatus == 1) {
                pullApiCompInfo = buildRemoteInfo(record);
                pullApiCompInfo.releaseStatus = 1;
                return pullApiCompInfo;
            }
        }
        return null;
    }

    /**
     * Combines the base fields with one record's version, build and security fields. Operation is
     * fixed at 1, so built entries always read as add or update, and status is left for the caller
     * to set. tags and schemas are the same list objects, not copies.
     */
    private V3RemoteComponentInfo buildRemoteInfo(V3CompRecord record) {
        V3RemoteComponentInfo pullApiCompInfo = new V3RemoteComponentInfo();
        pullApiCompInfo.uniqueName = compId;
        pullApiCompInfo.autoUpgrade = autoUpgrade;
        pullApiCompInfo.backgroundDownload = backgroundDownload;
        pullApiCompInfo.sort = sort;
        pullApiCompInfo.sortSeq = sortSeq;
        pullApiCompInfo.type = type;
        pullApiCompInfo.dirName = dirName;
        pullApiCompInfo.mcmGroupEnName = mcmGroupEnName;
        pullApiCompInfo.privateProperties = privateProperties;
        pullApiCompInfo.securityLevel = record.securityLevel;
        pullApiCompInfo.version = record.version;
        pullApiCompInfo.buildNumber = record.buildNumber;
        pullApiCompInfo.securityKey = record.securityKey;
        pullApiCompInfo.deployId = record.deployId;
        pullApiCompInfo.releaseStage = record.releaseStage;
        pullApiCompInfo.operation = 1;
        pullApiCompInfo.tags = tags;
        pullApiCompInfo.schemas = schemas;
        pullApiCompInfo.basicInfoMd5 = basicInfoMd5;
        pullApiCompInfo.oldVersionAutoUpgrade = oldVersionAutoUpgrade;
        pullApiCompInfo.virtualVersion = virtualVersion;
        pullApiCompInfo.assembleV3Info();
        return pullApiCompInfo;
    }

    /**
     * A different id leaves the object untouched. Any status other than 2, including 0, is handled
     * as a gray update.
     */
    public void updateRemoteInfo(V3RemoteComponentInfo info) {
        // 如果输入的远程组件id与这里的id不一致，直接返回
        if (!TextUtils.equals(info.uniqueName, compId)) {
            return;
        }
        updateBaseInfo(info);
        if (info.releaseStatus == 2) {
            updateReleaseRemoteInfo(info);
        } else {
            updateGrayRemoteInfo(info);
        }
    }

    /**
     * Base fields are replaced even when only a gray record arrives, so release and gray records
     * share the latest base info; records are not touched here.
     */
    private void updateBaseInfo(V3RemoteComponentInfo pullApiCompInfo) {
        autoUpgrade = pullApiCompInfo.autoUpgrade;
        backgroundDownload = pullApiCompInfo.backgroundDownload;
        compId = pullApiCompInfo.uniqueName;
        sort = pullApiCompInfo.sort;
        sortSeq = pullApiCompInfo.sortSeq;
        type = pullApiCompInfo.type;
        mcmGroupEnName = pullApiCompInfo.mcmGroupEnName;
        privateProperties = pullApiCompInfo.privateProperties;
        dirName = pullApiCompInfo.dirName;
        basicInfoMd5 = pullApiCompInfo.basicInfoMd5;
        tags = pullApiCompInfo.tags;
        schemas = pullApiCompInfo.schemas;
        oldVersionAutoUpgrade = pullApiCompInfo.oldVersionAutoUpgrade;
        virtualVersion = pullApiCompInfo.virtualVersion;
    }

    /**
     * Drops every release record and any gray record with the incoming version, then appends the
     * new release record. Example: gray 1.2 and release 1.1 with an incoming release 1.2 leave
     * only release 1.2; an incoming release 1.3 instead keeps gray 1.2 beside release 1.3.
     */
    private void updateReleaseRemoteInfo(V3RemoteComponentInfo pullApiCompInfo) {
        // 如果以前有正式版本，直接删除
        Iterator<V3CompRecord> iterator = SafeCollections.iterator(recordList);
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            if (record.releaseStatus == 2) {
                iterator.remove();
            }
            // 如果记录中有灰度版本（通过releaseStatus判断）并且版本号相同，删除
            if (record.releaseStatus == 1
                    && TextUtils.equals(pullApiCompInfo.version, record.version)) {
                iterator.remove();
            }
        }
        // 添加本次远程信息
        V3CompRecord record = new V3CompRecord(pullApiCompInfo);
        record.releaseStatus = 2;
        recordList.add(record);
    }

    /**
     * Drops every gray record, then adds the incoming one as gray unless a release record already
     * has the same version. Example: with release 1.3 stored, gray 1.3 adds nothing, while gray
     * 1.4 gives release 1.3 plus gray 1.4.
     */
    private void updateGrayRemoteInfo(V3RemoteComponentInfo pullApiCompInfo) {
        // 如果以前有灰度版本，直接删除
        boolean shouldAddRecord = true;
        Iterator<V3CompRecord> iterator = SafeCollections.iterator(recordList);
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            if (record.releaseStatus == 1) {
                iterator.remove();
            }
            // 如果记录中有正式版本（通过releaseStatus判断）并且版本号相同，不添加本次记录
            if (record.releaseStatus == 2) {
                if (TextUtils.equals(record.version, pullApiCompInfo.version)) {
                    shouldAddRecord = false;
                }
            }
        }

        if (shouldAddRecord) {
            // 添加本次远程信息
            V3CompRecord record = new V3CompRecord(pullApiCompInfo);
            record.releaseStatus = 1;
            recordList.add(record);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(compId);
        dest.writeByte((byte) (autoUpgrade ? 1 : 0));
        dest.writeByte((byte) (backgroundDownload ? 1 : 0));
        dest.writeInt(sort);
        dest.writeInt(sortSeq);
        dest.writeString(type);
        dest.writeString(dirName);
        dest.writeString(mcmGroupEnName);
        dest.writeString(privateProperties);
        dest.writeString(basicInfoMd5);
        // Records go through writeTypedList so the Parcel constructor can rebuild them with
        // V3CompRecord.CREATOR.
        dest.writeTypedList(recordList);
        dest.writeStringList(tags);
        dest.writeStringList(schemas);
        dest.writeByte((byte) (oldVersionAutoUpgrade ? 1 : 0));
        dest.writeString(virtualVersion);
    }

    public boolean isValid() {
        // For compIds that VitaUtils.isV64OrV7aPackage accepts, virtualVersion must equal the
        // value in the virtual version store, where two nulls count as equal; otherwise the
        // component is invalid whatever its records say.
        if (VitaUtils.isV64OrV7aPackage(compId) && !TextUtils.equals(virtualVersion, VitaContext.getModuleProvider().getVirtualVersionStore().getVirtualVersion(compId))) {
            return false;
        }

        // Next, at least one record's min/max app version range must contain the current app; an
        // empty record list gives false.
        boolean canApplyToCuttentApp = false;
        Iterator<V3CompRecord> iterator = SafeCollections.iterator(recordList);
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            boolean isSupport = VersionUtils2.isInVersionRange(record.minVersion, record.maxVersion);
            if (isSupport) {
                canApplyToCuttentApp = true;
                break;
            }
        }

        return canApplyToCuttentApp;
    }

    public boolean hasNewVersion(String userVersion) {
        // An empty or null userVersion with at least one record returns true without comparing;
        // with no records the loop finds nothing and the method returns false.
        if (TextUtils.isEmpty(userVersion) && SafeCollections.size(recordList) != 0) {
            return true;
        }

        boolean hasNewVersion = false;
        Iterator<V3CompRecord> iterator = SafeCollections.iterator(recordList);
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            // True as soon as any record, gray or release, is newer according to
            // VersionUtils2.isNewerThan.
            boolean isNewVersion = VersionUtils2.isNewerThan(record.version, userVersion);
            if (isNewVersion) {
                hasNewVersion = true;
                break;
            }
        }

        return hasNewVersion;
    }

    /**
     * Version of the first gray record, or null when there is none.
     */
    public String getGrayVersion() {
        Iterator<V3CompRecord> iterator = SafeCollections.iterator(recordList);
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            if (record.releaseStatus == 1) {
                return record.version;
            }
        }
        return null;
    }

    /**
     * Version of the first release record, or null when there is none.
     */
    public String getReleaseVersion() {
        Iterator<V3CompRecord> iterator = SafeCollections.iterator(recordList);
        while (iterator.hasNext()) {
            V3CompRecord record = iterator.next();
            if (record.releaseStatus == 2) {
                return record.version;
            }
        }
        return null;
    }

    /**
     * One versioned release of a component. A record made by the no-arg constructor defaults to
     * release status and to version bounds given as the strings plus infinity and minus infinity.
     */
    public static class V3CompRecord implements Parcelable, Serializable {
        // 版本号
        @SerializedName("version")
        public String version;
        @SerializedName("release_stage")
        public int releaseStage;
        // 构建号
        @SerializedName("build_no")
        public String buildNumber;
        @SerializedName("deploy_id")
        public long deployId;
        @SerializedName("security_key")
        public String securityKey;
        // 安全等级
        @SerializedName("security_level")
        public int securityLevel;
        // 发布状态（1-灰度,2-正式）
        @SerializedName("release_status")
        public int releaseStatus = 2;
        //支持范围的最大值
        @SerializedName("max_app_version")
        public String maxVersion = "+\u221e";
        //支持范围的最小值
        @SerializedName("min_app_version")
        public String minVersion = "-\u221e";

        /**
         * Reads in writeToParcel's order, which differs from the field declaration order.
         */
        protected V3CompRecord(Parcel in) {
            version = in.readString();
            buildNumber = in.readString();
            securityKey = in.readString();
            deployId = in.readLong();
            releaseStage = in.readInt();
            releaseStatus = in.readInt();
            securityLevel = in.readInt();
            maxVersion = in.readString();
            minVersion = in.readString();
        }

        public V3CompRecord() {
        }

        /**
         * Copies the status unchanged; V3RespCompInfo's update methods overwrite it afterwards.
         */
        public V3CompRecord(V3RemoteComponentInfo pullApiCompInfo) {
            this.version = pullApiCompInfo.version;
            this.releaseStage = pullApiCompInfo.releaseStage;
            this.buildNumber = pullApiCompInfo.buildNumber;
            this.deployId = pullApiCompInfo.deployId;
            this.securityKey = pullApiCompInfo.securityKey;
            this.securityLevel = pullApiCompInfo.securityLevel;
            this.releaseStatus = pullApiCompInfo.releaseStatus;
            this.maxVersion = pullApiCompInfo.maxVersion;
            this.minVersion = pullApiCompInfo.minVersion;
        }


        public static final Creator<V3CompRecord> CREATOR = new Creator<V3CompRecord>() {
            @Override
            public V3CompRecord createFromParcel(Parcel in) {
                return new V3CompRecord(in);
            }

            @Override
            public V3CompRecord[] newArray(int size) {
                return new V3CompRecord[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Must stay in step with the Parcel constructor above.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(version);
            dest.writeString(buildNumber);
            dest.writeString(securityKey);
            dest.writeLong(deployId);
            dest.writeInt(releaseStage);
            dest.writeInt(releaseStatus);
            dest.writeInt(securityLevel);
            dest.writeString(maxVersion);
            dest.writeString(minVersion);
        }
    }
}
