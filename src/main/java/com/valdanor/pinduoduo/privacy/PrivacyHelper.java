/*
 * Reports whether the privacy flag is set by reading an integer from a multi-process MMKV store,
 * where 1 means passed, and caches only a positive result in a static field.
 */
package com.valdanor.pinduoduo.privacy;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

public class PrivacyHelper {
    private static Boolean privacyPassedCache = null;

    public static boolean isPrivacyPassed() {
        Boolean privacyPassedOuter = privacyPassedCache;
        if (privacyPassedOuter == null) {
            MmkvSharedPreferences mmkvSharedPreferences = new MmkvFactory.MmkvBuilder(ConfigType.HX, "force_permission").setProcessMode(MmkvFactory.ProcessMode.multiProcess).build();
            boolean privacyPassed = mmkvSharedPreferences.getInt("privacy_passed_5200", 0) == 1;
            // Only true is cached. A false result, including a missing key read as 0, is looked up
            // again on every call, so a later change to 1 is picked up.
            if (privacyPassed) {
                privacyPassedCache = true;
            }
            Logger2.error("Pdd.PhoneInfo", "privacyPassed:" + privacyPassed);
            return privacyPassed;
        }
        return NullUnboxGuard.unboxBoolean(privacyPassedOuter);
    }
}
