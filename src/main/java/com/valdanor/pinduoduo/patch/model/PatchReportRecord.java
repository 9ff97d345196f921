/*
 * Gson-mapped record pairing a patch version with a list of reported action codes. The list is
 * created empty in the constructor and the getter returns it directly, so callers add to it in
 * place.
 */
package com.valdanor.pinduoduo.patch.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PatchReportRecord {
    @SerializedName("patchVersion")
    private long patchVersion;
    @SerializedName("reportActionRecord")
    private List<Integer> reportActionRecord;

    public PatchReportRecord() {
        reportActionRecord = new ArrayList<>();
    }

    public long getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(long patchVersion) {
        this.patchVersion = patchVersion;
    }

    public List<Integer> getReportActionRecord() {
        return reportActionRecord;
    }
}
