/*
 * A Gson-mapped config entry that holds a default value, an app-version range and an ordered list
 * of conditional overrides. getCurVal walks the overrides in order and returns the first one whose
 * device condition matches, falling back to the default. meetAppVerLimit separately checks the
 * running app version against versionLimit. A condition combines a comma-separated brand list with
 * a ROM version range in which 'x' acts as a wildcard.
 */
package com.valdanor.pinduoduo.arch.config.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class FullValue implements Serializable {
    @SerializedName("d")
    private String defVal;
    @SerializedName("v")
    private String versionLimit;
    @SerializedName("g")
    private List<ConditionValue> conditionValues;
    /**
     * Because the field is transient, neither Java serialization nor Gson's default rules keep it,
     * so a deserialized value starts with backup false.
     */
    private transient boolean backup = false;

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public void setDefVal(String defVal) {
        this.defVal = defVal;
    }

    /**
     * The first match wins, so list order sets priority. An override with a null condition is
     * skipped rather than treated as matching. When the list is null or nothing matches, defVal is
     * returned, and it may be null.
     */
    public String getCurVal() {
        if (conditionValues != null) {
            Iterator iterator = SafeCollections.iterator(conditionValues);
            while (iterator.hasNext()) {
                ConditionValue conditionValue = (ConditionValue) iterator.next();
                if (conditionValue.condition != null && conditionValue.condition.meet()) {
                    return conditionValue.val;
                }
            }
        }
        return defVal;
    }

    /**
     * versionLimit must use whatever range syntax MUtils.matchesVersionRange accepts; meetRom
     * builds strings of the form "[start:end]" for the same method.
     */
    public boolean meetAppVerLimit() {
        return MUtils.matchesVersionRange(Foundation.instance().appTools().versionName(),
            versionLimit);
    }

    public String getDefVal() {
        return defVal;
    }

    public String getVersionLimit() {
        return this.versionLimit;
    }

    @Override
    public String toString() {
        return "FullValue{" +
                "defVal='" + defVal + '\'' +
                ", versionLimit='" + versionLimit + '\'' +
                ", conditionValues=" + conditionValues +
                ", backup=" + backup +
                '}';
    }

    /**
     * Pairs one Condition with the string value that getCurVal returns when that condition
     * matches.
     */
    public static class ConditionValue implements Serializable {
        @SerializedName("g")
        public Condition condition;
        @SerializedName("v")
        public String val;
    }

    public static class Condition implements Serializable {
        // 品牌，逗号分割
        @SerializedName("Brand")
        String brand;

        // ROM版本开始，支持'x'通配符
        @SerializedName("rs")
        String startRom;
        // ROM版本结束，支持'x'通配符
        @SerializedName("re")
        String endRom;

        /**
         * Both checks must pass. A condition with no brand and no ROM bounds matches every device.
         */
        boolean meet() {
            if (!meetBrand()) {
                return false;
            }

            if (!meetRom()) {
                return false;
            }

            return true;
        }

        private boolean meetBrand() {
            if (TextUtils.isEmpty(brand)) {
                return true;
            }
            String deviceBrand = Foundation.instance().deviceTools().brand();
            // For example, brand "huawei,honor" matches a device whose brand compares as the same
            // text as either entry.
            String[] split = SafeCollections.split(brand, ",");
            for (String b : split) {
                if (b == null) {
                    continue;
                }
                if (SafeCollections.sameText(b, deviceBrand)) {
                    return true;
                }
            }
            return false;
        }

        private boolean meetRom() {
            if (TextUtils.isEmpty(startRom) && TextUtils.isEmpty(endRom)) {
                return true;
            }
            String rom = Foundation.instance().deviceTools().oSVersion();
            // Only null is replaced by the open bound. An empty string is kept as it is, so it
            // still lands in the range string when the other bound is set.
            if (startRom == null) {
                startRom = "-∞";
            }
            if (endRom == null) {
                endRom = "+∞";
            }
            // The bounds are rewritten in place, so later calls see the expanded values. For
            // example, rs "10.x" and re "12.x" become the range "[10.0:12.99]".
            startRom = startRom.replace("x", "0");
            endRom = endRom.replace("x", "99");
            String config = "[" + startRom + ":" + endRom + "]";
            return MUtils.matchesVersionRange(rom, config);
        }
    }
}
