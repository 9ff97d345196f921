/*
 * Identifies the device's ROM and its version from system properties and build fields. The first
 * isRomType call probes a fixed sequence of properties and stores the resulting upper-case tag and
 * version in static fields. Once the tag is stored, later calls only compare against it.
 * getRomName and getRomVersion trigger that probe when needed. The remaining checks read
 * Build.MANUFACTURER or a property directly and do not touch the cache.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.os.Build;
import android.os.PddSystemProperties;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class RomOsUtil  {

    private static String romName = null;
    private static String romVersion = null;
    private static Boolean romFlagCache = null;
    private static Boolean romFlagCache2 = null;

    public static boolean isEmui() {
        return isRomType("EMUI");
    }

    public static boolean isMiui() {
        // Reads the property directly on each call instead of using the cached tag.
        return !TextUtils.isEmpty(PddSystemProperties.get("ro.miui.ui.version.name"));
    }

    public static boolean isVivo() {
        return isRomType("VIVO") || isRomType("BBK");
    }

    public static boolean isOppo() {
        return isRomType("OPPO") || isRomType("REALME");
    }

    public static boolean isFlyme() {
        return isRomType("FLYME") || FlymeChecker.isFlyme();
    }

    public static boolean isMeizu() {
        // True when either the ROM check above passes or the manufacturer matches, ignoring case.
        return isFlyme() || SafeCollections.equalsIgnoreCase("meizu", Build.MANUFACTURER);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static boolean isSamsung() {
        return isRomType("SAMSUNG");
    }

    public static String getRomName() {
        if (romName == null) {
            // Called only to fill the cache; the comparison result is ignored.
            isRomType("");
        }
        return romName;
    }

    public static String getRomVersion() {
        // romVersion can stay null when no property matched and Build.DISPLAY is null. The call
        // then only compares, and null is returned.
        if (romVersion == null) {
            isRomType("");
        }
        return romVersion;
    }

    public static boolean isRomType(String name) {
        // The stored tag is compared exactly, so callers pass upper-case tags in the stored form.
        if (romName != null) {
            return SafeCollections.equals(romName, (Object) name);
        } else {
            PropertyReader reader = PropertyReader.getInstance();
            String romVersionTemp = reader.get("ro.build.version.opporom");
            // This initial tag survives only when every property probe is empty and the
            // upper-cased Build.DISPLAY contains the same tag.
            String romNameTemp = "FLYME";
            // Properties are tried in order, and the first non-empty one decides the tag and
            // supplies the version. For example, if the first property is empty but the second has
            // a value, the tag set just below is stored with that value as the version.
            if (TextUtils.isEmpty(romVersionTemp)) {
                romVersionTemp = reader.get("ro.build.version.oplusrom");
                if (!TextUtils.isEmpty(romVersionTemp)) {
                    romNameTemp = "OPPO";
                } else {
                    romVersionTemp = reader.get("ro.vivo.os.version");
                    if (!TextUtils.isEmpty(romVersionTemp)) {
                        romNameTemp = "VIVO";
                    } else {
                        romVersionTemp = reader.get("ro.build.version.emui");
                        if (!TextUtils.isEmpty(romVersionTemp)) {
                            romNameTemp = "EMUI";
                        } else {
                            romVersionTemp = reader.get("ro.miui.ui.version.name");
                            if (!TextUtils.isEmpty(romVersionTemp)) {
                                romNameTemp = "MIUI";
                            } else {
                                romVersionTemp = reader.get("ro.smartisan.version");
                                if (!TextUtils.isEmpty(romVersionTemp)) {
                                    romNameTemp = "SMARTISAN";
                                } else {
                                    romVersionTemp = Build.DISPLAY;
                                    if (romVersionTemp == null || !romVersionTemp.toUpperCase().contains("FLYME")) {
                                        // In the fallback, the upper-cased manufacturer becomes
                                        // the tag, while Build.DISPLAY stays as the version.
                                        romNameTemp = StringUtil.getNonNullString(Build.MANUFACTURER).toUpperCase();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                romNameTemp = "OPPO";
            }

            romName = romNameTemp;
            romVersion = romVersionTemp;
            return TextUtils.equals(romName, name);
        }
    }

    public static boolean isHuawei() {
        return SafeCollections.equalsIgnoreCase("huawei", Build.MANUFACTURER);
    }

    public static boolean isHonor() {
        return SafeCollections.equalsIgnoreCase("honor", Build.MANUFACTURER);
    }

    public static boolean isXiaomi() {
        String manufacturer = Build.MANUFACTURER;
        return SafeCollections.equalsIgnoreCase("xiaomi", manufacturer) || SafeCollections.equalsIgnoreCase("redmi", manufacturer);
    }

    public static String getMagicVersion() {
        return PddSystemProperties.get("ro.build.version.magic", "");
    }

    public static boolean isColorOs() {
        // Reads the first two properties probed by isRomType directly, defaulting to empty, so the
        // cache is not used.
        return (!TextUtils.isEmpty(PddSystemProperties.get("ro.build.version.oplusrom", "")) || !TextUtils.isEmpty(PddSystemProperties.get("ro.build.version.opporom", "")));
    }

    public enum MIUIVersion {
        UNKNOWN,
        V7,
        V8,
        V9,
        V10,
        V11,
        V12,
        V125,
        V130,
        V140
    }
}
