/*
 * Describes one bundled library with its name, two version strings, md5, a status with error
 * message, a timestamp and a thread flag. isValid, equals and hashCode all rest on the same four
 * fields: soName, vVersion, md5 and version. Two records with different status or error text
 * therefore still compare equal. copyWithSet produces an updated copy that keeps this identity.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.util.ObjectUtils;

/**
 * 预置 so 文件
 */
class BuildInSoInfo {
    public String soName; //so 名字
    public String vVersion;
    public String md5;   // so 文件的md5
    public String version;
    public int status;
    public String errorMsg; // 失败原因

    public long doTs;
    public boolean loadThread;


    /**
     * Each of the four identity fields must be non-null and non-empty; a single empty md5 makes
     * the record invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(soName) && !TextUtils.isEmpty(vVersion) && !TextUtils.isEmpty(md5) && !TextUtils.isEmpty(version);
    }

    /**
     * Leaves this object untouched and returns a new one with the given status and message. The
     * result is equal to this by equals because all four identity fields are copied.
     */
    public BuildInSoInfo copyWithSet(int status, String errorMsg) {
        BuildInSoInfo buildInSoInfo = new BuildInSoInfo();
        buildInSoInfo.soName = this.soName;
        buildInSoInfo.vVersion = this.vVersion;
        buildInSoInfo.md5 = this.md5;
        buildInSoInfo.version = this.version;
        buildInSoInfo.status = status;
        buildInSoInfo.errorMsg = errorMsg;
        buildInSoInfo.loadThread = loadThread;
        return buildInSoInfo;
    }


    /**
     * getClass comparison means an instance of a subclass never equals a BuildInSoInfo.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BuildInSoInfo that = (BuildInSoInfo) obj;
        return ObjectUtils.equals(soName, that.soName) && ObjectUtils.equals(vVersion, that.vVersion) && ObjectUtils.equals(md5, that.md5) && ObjectUtils.equals(version, that.version);
    }


    /**
     * Hashes exactly the fields equals compares, so equal records land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return ObjectUtils.hash(soName, vVersion, md5, version);
    }

    @Override
    public String toString() {
        return "BuildInSoInfo{" +
                "soName='" + soName + '\'' +
                ", vVersion='" + vVersion + '\'' +
                ", md5='" + md5 + '\'' +
                ", version='" + version + '\'' +
                ", status=" + status +
                ", errorMsg='" + errorMsg + '\'' +
                ", doTs=" + doTs +
                ", loadThread=" + loadThread +
                '}';
    }

}
