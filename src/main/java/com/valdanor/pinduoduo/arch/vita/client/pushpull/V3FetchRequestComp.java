/*
 * Value object for one component in a fetch request, serialized by Gson under the field names
 * shown: component id, basic-info md5, build number, version, virtual version and the flatSoDiff
 * flag. All six fields take part in equals, hashCode and toString, so two requests for the same
 * component differ as soon as any one of these fields differs.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class V3FetchRequestComp implements Serializable {
    @SerializedName("cpnt_id")
    private String compId;

    @SerializedName("basic_info_md5")
    private String basicInfoMd5;

    @SerializedName("build_no")
    private String buildNo;

    @SerializedName("version")
    private String version;

    @SerializedName("virtual_version")
    private String virtualVersion;

    @SerializedName("flat_so_diff")
    private boolean flatSoDiff;

    public V3FetchRequestComp(String compId, String basicInfoMd5, String buildNo, String version, String virtualVersion, boolean flatSoDiff) {
        this.compId = compId;
        this.basicInfoMd5 = basicInfoMd5;
        this.buildNo = buildNo;
        this.version = version;
        this.virtualVersion = virtualVersion;
        this.flatSoDiff = flatSoDiff;
    }

    public String getCompId() {
        return compId;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public String getBasicInfoMd5() {
        return basicInfoMd5;
    }

    public void setBasicInfoMd5(String basicInfoMd5) {
        this.basicInfoMd5 = basicInfoMd5;
    }

    public String getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(String buildNo) {
        this.buildNo = buildNo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVirtualVersion() {
        return virtualVersion;
    }

    public void setVirtualVersion(String virtualVersion) {
        this.virtualVersion = virtualVersion;
    }

    public boolean isFlatSoDiff() {
        return flatSoDiff;
    }

    public void setFlatSoDiff(boolean flatSoDiff) {
        this.flatSoDiff = flatSoDiff;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        V3FetchRequestComp that = (V3FetchRequestComp) o;
        // The negated OR amounts to requiring all six fields to match; Objects.equals treats two
        // null strings as equal.
        return !(!Objects.equals(compId, that.compId) ||
                !Objects.equals(basicInfoMd5, that.basicInfoMd5) ||
                !Objects.equals(buildNo, that.buildNo) ||
                !Objects.equals(version, that.version) ||
                !Objects.equals(virtualVersion, that.virtualVersion) ||
                flatSoDiff != that.flatSoDiff);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal requests give equal hashes and
        // work as set members or map keys.
        return Objects.hash(compId, basicInfoMd5, buildNo, version, virtualVersion, flatSoDiff);
    }

    @Override
    public String toString() {
        // A null string field prints as 'null' inside the quotes, which looks the same as the
        // literal text null.
        return "V3FetchRequestComp{" +
                "compId='" + compId + '\'' +
                ", basicInfoMd5='" + basicInfoMd5 + '\'' +
                ", buildNo='" + buildNo + '\'' +
                ", version='" + version + '\'' +
                ", virtualVersion='" + virtualVersion + '\'' +
                ", flatSoDiff=" + flatSoDiff +
                '}';
    }
}
