/*
 * Mutable record of one config upgrade attempt. The constructor captures the target cv, perceive
 * type and start time, and the two set overloads fill in download details and the target's md5 and
 * cvv as they become known. toMap flattens the main fields to strings. The timing and downgrade
 * fields are public and set directly by callers.
 */
package com.valdanor.pinduoduo.arch.config.mango.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UpgradeEntity implements Serializable {
    public String localCv;
    public String newCv;
    public String perceiveType;
    public boolean usingDiff;
    public String fullMd5;
    public String newCvv;
    public String downloadUrl;
    public long startTime;
    public String transactionId;
    public boolean isDegrade;
    public String downgradeType;//降级类型
    public long updateStartTime;
    public long diffTime;
    public long downloadTime;
    public long verifySignTime;
    public long decryptTime;
    public long decompressTime;
    public boolean isMutilProcessSupport;
    public long downgradePreTime;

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

    /**
     * Booleans become "true" or "false", and null fields are stored as null values. downloadUrl is
     * the only field that can be left out, and only when it is null or empty, so the map holds six
     * or seven keys.
     */
    public Map<String,String> toMap(){
        Map<String, String> map = new HashMap<>(5);
        map.put("localCv", localCv);
        map.put("newCv", newCv);
        map.put("usingDiff", String.valueOf(usingDiff));
        map.put("fullMd5", fullMd5);
        map.put("newCvv", newCvv);
        map.put("isMutilProcessSupport", String.valueOf(isMutilProcessSupport));
        if(!TextUtils.isEmpty(downloadUrl)){
            map.put("downloadUrl", downloadUrl);
        }
        return map;
    }

    public UpgradeEntity(String newCv, String perceiveType, long updateStartTime) {
        this.newCv = newCv;
        this.perceiveType = perceiveType;
        this.updateStartTime = updateStartTime;
    }

    public void set(String fullMd5, String newCvv) {
        this.fullMd5 = fullMd5;
        this.newCvv = newCvv;
    }

    /**
     * This also overwrites newCv, so the value passed here replaces the one given to the
     * constructor.
     */
    public void set(String localCv, String newCv, boolean usingDiff, String transactionId, boolean isDegrade, String downloadUrl) {
        this.localCv = localCv;
        this.newCv = newCv;
        this.usingDiff = usingDiff;
        this.transactionId = transactionId;
        this.isDegrade = isDegrade;
        this.downloadUrl = downloadUrl;
    }
}
