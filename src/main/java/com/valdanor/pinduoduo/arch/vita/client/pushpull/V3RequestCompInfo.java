/*
 * Describes one locally known component as it is sent in the components field of a pull request:
 * its id, basic-info md5, the virtual version currently recorded for it, and its release records.
 * The static fromV3CompInfo methods build these from stored V3RespCompInfo entries, and
 * getDefaultVersion picks one version out of the records.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class V3RequestCompInfo implements Serializable {

    @SerializedName("cpnt_id")
    protected String compId;

    @SerializedName("basic_info_md5")
    protected String basicInfoMd5;

    @SerializedName("virtual_version")
    protected String virtualVersion;

    @SerializedName("release_list")
    protected List<ReleaseRecord> recordList = new ArrayList<>();

    public String getCompId() {
        return compId;
    }

    /**
     * Scans the records in list order and returns the version of the first one whose releaseStatus
     * is 2; with no records, or none at status 2, it returns "0.0.0". Example: statuses [1, 2, 2]
     * give the second record's version.
     */
    public String getDefaultVersion() {
        if (!EmptyCheck.isEmpty(recordList)) {
            Iterator<ReleaseRecord> iterator = SafeCollections.iteratorOf(recordList);
            while (iterator.hasNext()) {
                ReleaseRecord record = iterator.next();
                if (record.releaseStatus == 2) {
                    return record.version;
                }
            }
        }
        return "0.0.0";
    }

    /**
     * The virtual version comes from the shared virtual-version store rather than from compInfo,
     * so it reflects that store when the request is built; records are copied into new
     * ReleaseRecord objects.
     */
    public static V3RequestCompInfo fromV3CompInfo(V3RespCompInfo compInfo) {
        V3RequestCompInfo requestCompInfo = new V3RequestCompInfo();
        requestCompInfo.compId = compInfo.compId;
        requestCompInfo.virtualVersion = VitaContext.getModuleProvider().getVirtualVersionStore().getVirtualVersion(compInfo.compId);
        requestCompInfo.basicInfoMd5 = compInfo.basicInfoMd5;
        requestCompInfo.recordList = new ArrayList<>();
        Iterator<V3RespCompInfo.V3CompRecord> iterator = SafeCollections.iteratorOf(compInfo.recordList);
        while (iterator.hasNext()) {
            requestCompInfo.recordList.add(new ReleaseRecord(iterator.next()));
        }
        return requestCompInfo;
    }

    /**
     * 将 {@link V3RespCompInfo} 列表转换为请求用的 {@link V3RequestCompInfo} 列表
     *
     * @param compMetaList 本地所有组件信息的列表
     * @return 转换后的请求列表
     */
    public static List<V3RequestCompInfo> fromV3CompInfo(List<V3RespCompInfo> compMetaList) {
        List<V3RequestCompInfo> requestCompInfoList = new ArrayList<>();
        Iterator<V3RespCompInfo> iterator = SafeCollections.iteratorOf(compMetaList);
        while (iterator.hasNext()) {
            requestCompInfoList.add(fromV3CompInfo(iterator.next()));
        }
        return requestCompInfoList;
    }

    /**
     * Gson-mapped copy of a release record; its defaults survive only with the no-arg constructor,
     * because the copying constructor overwrites every field, null values included.
     */
    static protected class ReleaseRecord implements Serializable {

        @SerializedName("release_status")
        public int releaseStatus = 2;

        @SerializedName("min_app_version")
        protected String minVersion = "-∞";

        @SerializedName("max_app_version")
        protected String maxVersion = "+∞";

        @SerializedName("version")
        public String version;

        @SerializedName("build_no")
        public String buildNum;

        public ReleaseRecord() {
        }

        public ReleaseRecord(V3RespCompInfo.V3CompRecord compRecord) {
            this.releaseStatus = compRecord.releaseStatus;
            this.version = compRecord.version;
            this.buildNum = compRecord.buildNumber;
            this.minVersion = compRecord.minVersion;
            this.maxVersion = compRecord.maxVersion;
        }

    }
}
