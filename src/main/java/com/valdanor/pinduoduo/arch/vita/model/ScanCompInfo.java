/*
 * Describes a component received by scanning a code: its full URL, dir schemas, install directory
 * name, version, component id and install time. Gson keys come from @SerializedName. isValid
 * requires the id, URL and directory name to be non-empty. equals compares id, URL, directory
 * name, schemas and version but not install time. hashCode uses the id alone, which equals always
 * compares, so equal objects hash alike.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ObjectUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 扫码组件信息
 *
 */
public class ScanCompInfo implements Serializable {

    /**
     * 组件全路径
     */
    @SerializedName("full_url")
    public String fullUrl;

    /**
     * 组件的路径schema
     */
    @SerializedName("dir_schemas")
    public List<String> schemas;

    /**
     * 组件安装目录
     */
    @SerializedName("dir_name")
    public String dirName;

    /**
     * 组件 版本号
     */
    @SerializedName("version")
    public String version;

    /**
     * 组件 ID
     */
    @SerializedName("cpnt_id")
    public String componentId;

    /**
     * 组件安装时间
     */
    @SerializedName("comp_install_time")
    private long compInstallTime;

    public ScanCompInfo() {
    }

    public String getVersion() {
        // A null version reads as "999.999.999" rather than null. equals and toString still see
        // the raw null field.
        return version == null ? "999.999.999" : version;
    }

    public long getCompInstallTime() {
        return compInstallTime;
    }

    public void setCompInstallTime(long compInstallTime) {
        this.compInstallTime = compInstallTime;
    }

    public boolean isValid() {
        // The schemas, version and install time are not checked. A record with only id, URL and
        // directory name set counts as valid.
        return !TextUtils.isEmpty(componentId) && !TextUtils.isEmpty(fullUrl) && !TextUtils.isEmpty(dirName);
    }

    @Override
    public String toString() {
        return "ScanCompInfo{" +
                "component_id='" + componentId + '\'' +
                "full_url='" + fullUrl + '\'' +
                "dir_name='" + dirName + '\'' +
                "dir_schemas='" + schemas + '\'' +
                "version='" + version + '\'' +
                "comp_install_time='" + compInstallTime + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also accepts subclasses, unlike the exact-class check in
        // LocalComponentInfo.equals. It returns false for null.
        if (!(o instanceof ScanCompInfo)) {
            return false;
        }
        ScanCompInfo that = (ScanCompInfo) o;
        return ObjectUtils.isEqual(componentId, that.componentId) && ObjectUtils.isEqual(fullUrl, that.fullUrl)
            && ObjectUtils.isEqual(dirName, that.dirName)
            && ObjectUtils.isEqual(schemas, that.schemas) && ObjectUtils.isEqual(version, that.version);
    }

    @Override
    public int hashCode() {
        // Hashes componentId, which equals always compares; a null componentId hashes to 0.
        return componentId != null ? SafeCollections.safeHashCode(componentId) : 0;
    }
}
