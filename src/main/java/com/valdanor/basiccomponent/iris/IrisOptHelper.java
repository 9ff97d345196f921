/*
 * Reads the A/B flag for the opt-logic mode and extracts a custom task id from an irisId string.
 * The irisId holds "#"-separated items, and the first item that starts with "cti=" carries the id.
 */
package com.valdanor.basiccomponent.iris;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;

public class IrisOptHelper {
    /**
     * The flag is created once as a static, and its value is read through getFlag on each call to
     * isOptLogicEnabled.
     */
    private static final LazyAbFlag optLogicConfig = new LazyAbFlag("ab_use_opt_iris_logic_72700", false, true);

    public static boolean isOptLogicEnabled() {
        return optLogicConfig.getFlag();
    }




















    /**
     * For example, "abc#cti=42#x" returns "42", and "cti=" alone returns an empty string. The
     * method returns null when irisId is empty, when no item matches, or when an error is caught
     * and logged.
     */
    public static String getCustomTaskId(String irisId) {
        try {
            if (!TextUtils.isEmpty(irisId)) {
                String[] split = irisId.split("#");
                for (String item : split) {
                    if (item.startsWith("cti=")) {
                        return item.substring(4);
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.info("IrisOptHelper", "getCustomTaskIdFromIrisId error:" + SafeUtils.getMessage(e));
        }
        return null;
    }
}
