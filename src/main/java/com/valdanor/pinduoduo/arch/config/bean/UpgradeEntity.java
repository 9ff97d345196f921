/*
 * A mutable record of one config upgrade: the local and new versions, whether a diff was used, the
 * checksum, the download URL, the transaction and degrade flags, and a timestamp for each stage.
 * The constructor captures the new cv and the start times. The two set overloads fill in the
 * remaining fields later, and toMap flattens a subset of them into a string map.
 */
package com.valdanor.pinduoduo.arch.config.bean;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UpgradeEntity implements Serializable {
    public String localCv;
    public String newCv;
    public boolean usingDiff;
    public String fullMd5;
    public String newCvv;
    public String downloadUrl;
    public String transactionId;
    public String perceiveType;
    public boolean isDegrade;
    public String downgradeType;
    public boolean isMutilProcessSupport;

    public long downgradePreTime;
    public long updateStartTime;
    public long updateStartCpuTime;
    public long updateStartProcessTime;
    public long downloadTime;
    public long verifySignTime;
    public long decompressTime;
    public long diffTime;
    public long decryptTime;
    public long startTime;
    public String realUsedHost;

    @Override
    public String toString() {
        return "UpgradeEntity{" +
                "localCv='" + localCv + '\'' +
                "newCv='" + newCv + '\'' +
                "usingDiff=" + usingDiff +
                "fullMd5='" + fullMd5 + '\'' +
                "newCvv='" + newCvv + '\'' +
                "downloadUrl='" + downloadUrl + '\'' +
                '}';
    }

    public Map<String, String> toMap() {
        // The initial capacity of 5 is only a sizing hint; the map can hold seven entries and
        // grows as needed. Booleans are stored as "true" or "false", and downloadUrl is added only
        // when it is non-empty.
        Map<String, String> newDeltaInfo = new HashMap<>(5);
        SafeCollections.put(newDeltaInfo, "localCv", localCv);
        SafeCollections.put(newDeltaInfo, "newCv", newCv);
        SafeCollections.put(newDeltaInfo, "usingDiff", String.valueOf(usingDiff));
        SafeCollections.put(newDeltaInfo, "fullMd5", fullMd5);
        SafeCollections.put(newDeltaInfo, "newCvv", newCvv);
        SafeCollections.put(newDeltaInfo, "isMutilProcessSupport", "" + isMutilProcessSupport);
        if (!TextUtils.isEmpty(downloadUrl)) {
            SafeCollections.put(newDeltaInfo, "downloadUrl", downloadUrl);
        }
        return newDeltaInfo;
    }


    /**
     * The stage timings other than the three start values stay 0 until they are assigned directly.
     */
    public UpgradeEntity(String newCv, String perceiveType, long updateStartTime, long updateStartCpuTime, long updateStartProcessTime) {
        this.newCv = newCv;

        this.perceiveType = perceiveType;
        this.updateStartTime = updateStartTime;
        this.updateStartCpuTime = updateStartCpuTime;
        this.updateStartProcessTime = updateStartProcessTime;
    }

    /**
     * Fills in the full-package checksum, the target cvv and the host that was actually used. No
     * other field changes.
     */
    public void set(String fullMd5, String newCvv, String realUsedHost) {
        this.fullMd5 = fullMd5;
        this.newCvv = newCvv;
        this.realUsedHost = realUsedHost;

    }

    /**
     * This overwrites the newCv given to the constructor and leaves fullMd5 and newCvv untouched.
     */
    public void set(String localCv, String newCv, boolean usingDiff, String transactionId,
                    boolean isDegrade, String downloadUrl) {
        this.localCv = localCv;
        this.newCv = newCv;
        this.usingDiff = usingDiff;
        this.transactionId = transactionId;
        this.isDegrade = isDegrade;
        this.downloadUrl = downloadUrl;
    }
}
