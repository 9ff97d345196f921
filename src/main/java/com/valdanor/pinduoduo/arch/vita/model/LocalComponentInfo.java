/*
 * Persisted metadata of one installed component: identity, version, install directory, type, build
 * number, upgrade policy, schemas, tags, patch flags and a supported app-version range.
 * fromVitaComponent builds an instance from an IVitaComponent, and copyLocalComponentInfo
 * duplicates one. fromJson and toJson convert to and from a JSON string using the same keys as the
 * @SerializedName values. equals and hashCode go by uniqueName alone, so records for two versions
 * of one component count as the same entry in sets and maps. isHitAppVersion checks the running
 * app version against the min and max bounds.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.basekit.util.ObjectUtils;
import com.valdanor.pinduoduo.vita.patch.md5.Md5Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于组件元数据、相关属性持久化的class
 *
 */
public class LocalComponentInfo implements Serializable {
    /**
     * Values for upgradeType: 1 for auto, 0 for manual, -1 for unset. -1 is also the field default
     * and the value fromJson uses when the key is missing.
     */
    public static final int UPGRADE_TYPE_AUTO = 1;
    public static final int UPGRADE_TYPE_MANUAL = 0;
    public static final int UPGRADE_TYPE_UNKNOWN = -1;

    private static final String TAG = "Vita.LocalComponentInfo";
    private static final long serialVersionUID = -9183556590188529807L;

    public static final int COMP_META_INFO_VERSION = 1;

    /**
     * 组件ID
     */
    @SerializedName("uniqueName")
    public String uniqueName;
    /**
     * 组件安装目录
     */
    @SerializedName("abs_files_dir")
    private String absFilesDir;
    /**
     * 组件ID 的MD5值
     */
    @SerializedName("compIdMd5")
    private String compIdMd5;
    /**
     * 组件安装路径
     */
    @SerializedName("dirName")
    public String dirName;
    /**
     * 组件的版本
     */
    @SerializedName("version")
    public String version;
    public String privateProperties;
    /**
     * 组件安装时时间
     */
    @SerializedName("install_time")
    private long installTime;
    /**
     * 组件的类型
     */
    @SerializedName("type")
    public String type;
    /**
     * 组件是否被解压成so独立文件了
     */
    @SerializedName("flat_so")
    public boolean flatSo;
    /**
     * 构建号
     */
    @SerializedName("build_no")
    public String buildNumber;
    /**
     * 更新策略
     * 对应 1=自动更新；0=手动更新；-1=未配置的情况下的值，也是最初始的值；
     */
    @SerializedName("upgrade_type")
    public int upgradeType = UPGRADE_TYPE_UNKNOWN;

    /**
     * 所属的MCM 分组英文名称
     */
    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";

    /**
     * 组件的路径schema
     */
    @SerializedName("dir_schemas")
    public List<String> schemas;

    /**
     * 用于对组件进行分组的属性
     */
    @SerializedName("tags")
    public List<String> tags = new ArrayList<>();

    /**
     * 当组件升级时，是否使用另一个目录进行存储
     */
    @SerializedName("use_new_dir")
    public boolean useNewDir = false;

    /**
     * 组件当前采用的File Separate Patch机制来进行diff更新
     */
    public boolean isFileSeparatePatching = false;

    /**
     * 是否使用了相似组件的文件来进行组件升级合成
     */
    public boolean isUsedFileSeparatePatch = false;

    /**
     * 基本信息的md5
     */
    @SerializedName("basic_info_md5")
    public String basicInfoMd5;

    /**
     * 描述最小支持的app版本
     * -∞：兼容到无穷小
     */
    @SerializedName("min_app_version")
    public String minAppVersion = "-∞";

    /**
     * 描述最大支持的app版本
     * +∞：兼容到无穷大
     */
    @SerializedName("max_app_version")
    public String maxAppVersion = "+∞";

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    /**
     * Reads the app version name on every call. The sentinels "-∞" and "+∞" skip the check on
     * their side, so with both defaults any app version matches. Otherwise isAtLeastVersion(app,
     * min) and isAtLeastVersion(max, app) must both hold. For example, min "5.0.0" with max "+∞"
     * needs only isAtLeastVersion(appVersion, "5.0.0").
     */
    public boolean isHitAppVersion() {
        String appVersion = AppBuildConfig.getVersionName();
        return (TextUtils.equals(minAppVersion, "-∞") || VersionUtils2.isAtLeastVersion(appVersion, minAppVersion))
                && (TextUtils.equals(maxAppVersion, "+∞") || VersionUtils2.isAtLeastVersion(maxAppVersion, appVersion));
    }

    /**
     * No-argument constructor used by fromVitaComponent, copyLocalComponentInfo and fromJson. Each
     * of them then fills fields directly.
     */
    public LocalComponentInfo() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocalComponentInfo that = (LocalComponentInfo) o;
        // Compares only uniqueName. Version, directories and all other fields are ignored, so an
        // upgraded record equals the one it replaces.
        return ObjectUtils.isEqual(uniqueName, that.uniqueName);
    }

    @Override
    public int hashCode() {
        // With a non-null uniqueName the hash follows the name, matching equals. With a null name
        // it falls back to Object's identity hash.
        return uniqueName != null ? SafeCollections.safeHashCode(uniqueName) : super.hashCode();
    }

    /**
     * 转换成 LocalComponentInfo 的方法
     *
     * @param info 需要转换的组件信息
     */
    public static LocalComponentInfo fromVitaComponent(IVitaComponent info) {
        // upgradeType is always set to auto whatever the source says, and compIdMd5 is computed at
        // once from uniqueName. absFilesDir, installTime and the app-version bounds keep their
        // defaults. tags is replaced only when the source list is non-null, so a null list leaves
        // the empty default. schemas is taken as returned and may be null.
        LocalComponentInfo localInfo = new LocalComponentInfo();
        localInfo.uniqueName = info.uniqueName();
        localInfo.compIdMd5 = Md5Utils.md5(info.uniqueName());
        localInfo.dirName = info.dirName();
        localInfo.version = info.version();
        localInfo.type = info.type();
        localInfo.buildNumber = info.buildNumber();
        localInfo.upgradeType = LocalComponentInfo.UPGRADE_TYPE_AUTO;
        List<String> tags = info.tags();
        if (tags != null) {
            localInfo.tags = tags;
        }
        localInfo.schemas = info.dirSchemas();

        return localInfo;
    }

    @Override
    public String toString() {
        return uniqueName + ":" + version + " dir: " + dirName + " useNewDir: " + useNewDir;
    }


    public String getCompId() {
         return uniqueName;
    }

    public String getCompVersion() {
        return version;
    }

    public String getCompIdMd5() {
        // Fills compIdMd5 lazily when it is null or empty, for example after fromJson, which never
        // reads it. Later calls return the cached value.
        if(TextUtils.isEmpty(compIdMd5)) {
            compIdMd5 = Md5Utils.md5(getCompId());
        }
        return compIdMd5;
    }

    public String getAbsFilesDir() {
        return absFilesDir;
    }

    public void setAbsFilesDir(String absFilesDir) {
        this.absFilesDir = absFilesDir;
    }

    /**
     * Copies field by field into new list objects for schemas and tags, so editing the copy's
     * lists leaves the original's untouched. A null schemas becomes an empty list. info.tags must
     * be non-null, since it is passed straight to the ArrayList constructor.
     */
    public static LocalComponentInfo copyLocalComponentInfo(LocalComponentInfo info) {
        LocalComponentInfo cpInfo = new LocalComponentInfo();
        cpInfo.uniqueName = info.uniqueName;
        cpInfo.compIdMd5 = info.compIdMd5;
        cpInfo.version = info.version;
        cpInfo.absFilesDir = info.absFilesDir;
        cpInfo.dirName = info.dirName;
        cpInfo.type = info.type;
        cpInfo.buildNumber = info.buildNumber;
        cpInfo.upgradeType = info.upgradeType;
        cpInfo.mcmGroupEnName = info.mcmGroupEnName;
        cpInfo.schemas = info.schemas == null ? new ArrayList<>() : new ArrayList<>(info.schemas);
        cpInfo.tags = new ArrayList<>(info.tags);
        cpInfo.installTime = info.installTime;
        cpInfo.flatSo = info.flatSo;
        cpInfo.useNewDir = info.useNewDir;
        cpInfo.basicInfoMd5 = info.basicInfoMd5;
        cpInfo.privateProperties = info.privateProperties;
        cpInfo.isFileSeparatePatching = info.isFileSeparatePatching;
        cpInfo.isUsedFileSeparatePatch = info.isUsedFileSeparatePatch;
        cpInfo.minAppVersion = info.minAppVersion;
        cpInfo.maxAppVersion = info.maxAppVersion;
        return cpInfo;
    }

    /**
     * Missing string keys read back as empty strings via optString, not null. Missing booleans
     * read as false and install time as 0. upgradeType falls back to -1 and the version bounds to
     * their infinity sentinels. compIdMd5 is not read, and getCompIdMd5 recomputes it. Any
     * exception is logged and null is returned, so callers must check the result.
     */
    public static LocalComponentInfo fromJson(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            LocalComponentInfo componentInfo = new LocalComponentInfo();
            componentInfo.uniqueName = jsonObject.optString("uniqueName");
            componentInfo.version = jsonObject.optString("version");
            componentInfo.absFilesDir = jsonObject.optString("abs_files_dir");
            componentInfo.dirName = jsonObject.optString("dirName");
            componentInfo.type = jsonObject.optString("type");
            componentInfo.buildNumber = jsonObject.optString("build_no");
            componentInfo.upgradeType = jsonObject.optInt("upgrade_type", UPGRADE_TYPE_UNKNOWN);
            componentInfo.mcmGroupEnName = jsonObject.optString("mcm_group_en_name");
            JSONArray array = jsonObject.optJSONArray("dir_schemas");
            // Only a present, non-empty array replaces the field. An empty or missing dir_schemas
            // leaves schemas null, and an empty or missing tags leaves the default empty list.
            if (array != null && array.length() > 0) {
                int len = array.length();
                componentInfo.schemas = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    componentInfo.schemas.add(array.getString(i));
                }
            }
            JSONArray tagsArray = jsonObject.optJSONArray("tags");
            if (tagsArray != null && tagsArray.length() > 0) {
                int len = tagsArray.length();
                componentInfo.tags = new ArrayList<>();
                for (int j = 0; j < len; j++) {
                    componentInfo.tags.add(tagsArray.getString(j));
                }
            }
            componentInfo.installTime = jsonObject.optLong("install_time");
            componentInfo.flatSo = jsonObject.optBoolean("flat_so");
            componentInfo.useNewDir = jsonObject.optBoolean("use_new_dir");
            componentInfo.privateProperties = jsonObject.optString("privateProperties");
            componentInfo.isFileSeparatePatching = jsonObject.optBoolean("isFileSeparatePatching");
            componentInfo.isUsedFileSeparatePatch = jsonObject.optBoolean("isUsedFileSeparatePatch");
            componentInfo.basicInfoMd5 = jsonObject.optString("basic_info_md5");
            componentInfo.minAppVersion = jsonObject.optString("min_app_version", "-∞");
            componentInfo.maxAppVersion = jsonObject.optString("max_app_version", "+∞");
            return componentInfo;
        } catch (Exception e) {
            Logger.e(TAG, "fromJson exception", e);
            return null;
        }
    }

    /**
     * Writes the same keys fromJson reads. compIdMd5 is not written. A null argument returns an
     * empty string, and any exception is logged and also yields an empty string, so "" means
     * nothing was produced. Because JSONObject.put with a null value removes the key, null string
     * fields are left out and come back as empty strings from fromJson.
     */
    public static String toJson(LocalComponentInfo componentInfo) {
        if (componentInfo == null) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uniqueName", componentInfo.uniqueName);
            jsonObject.put("version", componentInfo.version);
            jsonObject.put("abs_files_dir", componentInfo.absFilesDir);
            jsonObject.put("dirName", componentInfo.dirName);
            jsonObject.put("type", componentInfo.type);
            jsonObject.put("build_no", componentInfo.buildNumber);
            jsonObject.put("upgrade_type", componentInfo.upgradeType);
            jsonObject.put("mcm_group_en_name", componentInfo.mcmGroupEnName);
            jsonObject.put("dir_schemas", new JSONArray(componentInfo.schemas));
            jsonObject.put("tags", new JSONArray(componentInfo.tags));
            jsonObject.put("install_time", componentInfo.installTime);
            jsonObject.put("flat_so", componentInfo.flatSo);
            jsonObject.put("use_new_dir", componentInfo.useNewDir);
            jsonObject.put("privateProperties", componentInfo.privateProperties);
            jsonObject.put("isFileSeparatePatching", componentInfo.isFileSeparatePatching);
            jsonObject.put("isUsedFileSeparatePatch", componentInfo.isUsedFileSeparatePatch);
            jsonObject.put("basic_info_md5", componentInfo.basicInfoMd5);
            jsonObject.put("min_app_version", componentInfo.minAppVersion);
            jsonObject.put("max_app_version", componentInfo.maxAppVersion);

            return jsonObject.toString();
        } catch (Exception e) {
            Logger.e(TAG, "toJson exception", e);
            return "";
        }
    }
}
