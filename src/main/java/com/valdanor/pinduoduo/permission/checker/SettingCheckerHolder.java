/*
 * Lazily picks one setting checker by testing the RomOsUtil predicates in a fixed order, then
 * caches it for the life of the process. getSettingStatus delegates every call to that checker.
 * The first matching predicate wins, so a device matching several gets the earliest branch, and
 * FallbackSettingChecker covers every device that matches none.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.content.Context;

import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.checker.rom.FallbackSettingChecker;
import com.valdanor.pinduoduo.permission.checker.rom.FifthRomSettingChecker;
import com.valdanor.pinduoduo.permission.checker.rom.FirstRomSettingChecker;
import com.valdanor.pinduoduo.permission.checker.rom.FourthRomSettingChecker;
import com.valdanor.pinduoduo.permission.checker.rom.SecondRomSettingChecker;
import com.valdanor.pinduoduo.permission.checker.rom.ThirdRomSettingChecker;

import java.util.Map;

public final class SettingCheckerHolder {
    /**
     * Volatile, so once one thread stores a checker, other threads see it and skip the ROM
     * detection.
     */
    private static volatile BaseSettingChecker checker;

    private static ISettingChecker getChecker() {
        if (checker != null) {
            return checker;
        }

        if (RomOsUtil.isEmui()) {
            checker = new FirstRomSettingChecker();
        } else if (RomOsUtil.isOppo()) {
            checker = new SecondRomSettingChecker();
        } else if (RomOsUtil.isVivo()) {
            checker = new ThirdRomSettingChecker();
        } else if (RomOsUtil.isMiui()) {
            checker = new FourthRomSettingChecker();
        } else if (RomOsUtil.isFlyme()) {
            checker = new FifthRomSettingChecker();
        } else {
            checker = new FallbackSettingChecker();
        }

        return checker;
    }

    /**
     * Only the choice of checker is cached; each call reads the settings afresh and returns a new
     * map.
     */
    public static Map<String, Integer> getSettingStatus(Context context) {
        return getChecker().getAllSettingStatus(context);
    }
}
