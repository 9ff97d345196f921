/*
 * Gson-mapped upgrade response, read through the `@SerializedName` keys, on top of inherited patch
 * fields such as md5, size, url, version, buildNo and serverTime. Two predicates turn the
 * `silence` and `upgradeType` strings into flags, and `toString` prints every field for logging.
 */
package com.valdanor.app_upgrade.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.patch.model.BasePatchInfo;

import java.io.Serializable;

public class AppUpgradeInfo extends BasePatchInfo implements Serializable {
    @SerializedName(value = "app_id")
    public String appId;

    @SerializedName(value = "show_type")
    public String showType;

    @SerializedName(value = "upgrade_type")
    public String upgradeType;

    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "subtitle")
    public String subtitle;

    @SerializedName(value = "tips")
    public String tips;

    @SerializedName(value = "ok_text")
    public String okText;

    @SerializedName(value = "alert_period")
    public long alertPeriod;

    /**
     * Defaults to "Never", so an instance built without this value has silence off.
     * `AppUpgradeReporter.reportInstallOk` builds such an instance.
     */
    @SerializedName(value = "silence")
    public String silence = "Never";

    @SerializedName(value = "sub_type")
    public String subType;

    @SerializedName(value = "internal_no")
    public long internalNo;

    @SerializedName(value = "customProperties")
    public String customProperties;

    public boolean isSilenceEnabled() {
        // Silence counts as enabled for any value not equal to "Never", so an unexpected server
        // string also enables it.
        return !SafeCollections.safeEquals("Never", silence);
    }

    public boolean isManualUpgrade() {
        // Only the exact string "Manual" makes this true; every other upgrade type counts as not
        // manual.
        return SafeCollections.safeEquals("Manual", upgradeType);
    }

    @Override
    public String toString() {
        // `subType` and `internalNo` are printed under the labels `upgradeSubType` and
        // `upgradeInternalNo`, so log searches must use those labels. The trailing fields come
        // from the parent class.
        return "AppUpgradeInfo{" +
                "appId='" + appId + '\'' +
                ", showType='" + showType + '\'' +
                ", upgradeType='" + upgradeType + '\'' +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", tips='" + tips + '\'' +
                ", okText='" + okText + '\'' +
                ", alertPeriod=" + alertPeriod +
                ", silence='" + silence + '\'' +
                ", upgradeSubType='" + subType + '\'' +
                ", upgradeInternalNo=" + internalNo +
                ", customProperties='" + customProperties + '\'' +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", url='" + url + '\'' +
                ", version='" + version + '\'' +
                ", buildNo=" + buildNo +
                ", serverTime=" + serverTime +
                '}';
    }
}
