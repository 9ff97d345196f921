/*
 * Resolves a config entry's value for the current device. getCurVal walks the condition list in
 * order and returns the value of the first Condition whose brand and OS-version checks both pass,
 * otherwise the default value. Gson maps the fields to short JSON keys. meetAppVerLimit separately
 * checks the app's version name against the entry's version limit, and the transient preset flag
 * is left out of serialization.
 */
package com.valdanor.pinduoduo.arch.config.mango.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.io.Serializable;
import java.util.List;

public class FullValue implements Serializable {

    @SerializedName("d")
    private String defVal;

    @SerializedName("g")
    private List<ConditionValue> conditionValues;

    @SerializedName("v")
    private String versionLimit;

    private transient boolean preset = false;

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getCurVal() {

        // A null list, or no matching entry, yields defVal. Entries with a null condition are
        // skipped rather than treated as matching.
        if (conditionValues != null) {
            for (ConditionValue conditionValue : conditionValues) {
                if (conditionValue.condition != null
                        && conditionValue.condition.meet()) {
                    return conditionValue.val;
                }
            }
        }
        return defVal;
    }

    public boolean meetAppVerLimit() {
        // The running app's version name and versionLimit both go to MUtils.meetVersionLimit,
        // which decides the match.
        return MUtils.meetVersionLimit(Foundation.instance().appTools().versionName(), versionLimit);
    }


    public static class ConditionValue implements Serializable {
        @SerializedName("g")
        public Condition condition;
        @SerializedName("v")
        public String val;
    }

    public static class Condition implements Serializable {
        @SerializedName("Brand")
        String brand;

        //在rs/re为空时，表示全rom版本
        @SerializedName("rs")
        String startRom;
        @SerializedName("re")
        String endRom;

        boolean meet() {
            if (!meetBrand()) {
                return false;
            }
            if (!meetRom()) {
                return false;
            }

            return true;
        }

        /**
         * An empty brand matches every device. Otherwise the comma-separated list is compared
         * case-insensitively, so "a,B" matches a device brand of "b"; spaces around names are not
         * trimmed.
         */
        private boolean meetBrand() {
            if (TextUtils.isEmpty(brand)) {
                return true;
            }
            String deviceBrand = Foundation.instance().deviceTools().brand();
            String[] brands = brand.split(",");
            for (String s : brands) {
                if (s != null && s.equalsIgnoreCase(deviceBrand)) {
                    return true;
                }
            }
            return false;
        }

        private boolean meetRom() {
            // Missing bounds become open-ended markers and "x" wildcards are widened: start "8.x"
            // with end "10.x" gives "[8.0:10.99]". The fields themselves are overwritten, so later
            // calls see the rewritten bounds.
            if (TextUtils.isEmpty(startRom) && TextUtils.isEmpty(endRom)) {
                return true;
            }
            String osVersion = Foundation.instance().deviceTools().oSVersion();
            if (startRom == null) {
                startRom = "-∞";
            }
            if (endRom == null) {
                endRom = "+∞";
            }
            startRom = startRom.replace("x", "0");
            endRom = endRom.replace("x", "99");
            String versionLimit = "[" + startRom + ":" + endRom + "]";
            return MUtils.meetVersionLimit(osVersion, versionLimit);
        }

    }

}
