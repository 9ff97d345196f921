/*
 * Collects the device details sent with config requests: the security patch level, a normalized
 * ROM version and the manufacturer. Each value is added only when non-empty, so the returned map
 * can be empty but is a new map on every call.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.basekit.util.PropertyReader;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

import java.util.HashMap;
import java.util.Map;

public class RomConfigUtils {
    private static final String TAG = "RomConfigUtils";

    public static Map<String, String> getDeviceInfo() {
        Map<String, String> deviceInfoMap = new HashMap<>();
        String securePatchVersion = getSecurityPatch();
        if (!TextUtils.isEmpty(securePatchVersion)) {
            SafeCollections.put(deviceInfoMap, "secure_patch_version", securePatchVersion);
        }
        String romOsVersion = formatRomVersion(RomOsUtil.getRomVersion());
        if (!TextUtils.isEmpty(romOsVersion)) {
            SafeCollections.put(deviceInfoMap, "rom_os_version", romOsVersion);
        }
        String manufacturerStr = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturerStr)) {
            SafeCollections.put(deviceInfoMap, "manufacturer", manufacturerStr);
        }
        Logger2.info(TAG, "securePatchVersion is %s, romOsVersion is %s, manufacturer is %s", securePatchVersion, romOsVersion, manufacturerStr);
        return deviceInfoMap;
    }

    /**
     * Empty input or the literal text null gives an empty string. On matching ROM families a
     * vendor prefix replaces a leading marker: one family drops a 10-character marker, others drop
     * a leading V, so V12.5 becomes prefix plus 12.5. One family is only prefixed, and any other
     * version is returned unchanged.
     */
    private static String formatRomVersion(String romVersion) {
        if (TextUtils.isEmpty(romVersion) || SafeCollections.equalsString("null", romVersion)) {
            return "";
        }
        if (RomOsUtil.isEmui() && romVersion.startsWith("EmotionUI_")) {
            return "huawei/" + SafeIndexUtils.safeSubstring(romVersion, 10);
        }

        if (RomOsUtil.isOppo() && romVersion.startsWith("V")) {
            return "oppo/" + SafeIndexUtils.safeSubstring(romVersion, 1);
        }
        if (RomOsUtil.isVivo()) {
            return "vivo/" + romVersion;
        }
        if (RomOsUtil.isMiui() && romVersion.startsWith("V")) {
            return "xiaomi/" + SafeIndexUtils.safeSubstring(romVersion, 1);
        }
        return romVersion;
    }

    /**
     * Below API level M this returns empty, since Build.VERSION.SECURITY_PATCH exists only from
     * that level. On one ROM family a vendor system property is used first when non-empty.
     */
    private static String getSecurityPatch() {
        String securityPatch = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (RomOsUtil.isEmui()) {
                securityPatch = PropertyReader.getInstance().get("ro.huawei.build.version.security_patch");
                if (!TextUtils.isEmpty(securityPatch)) {
                    return securityPatch;
                }
            }
            return Build.VERSION.SECURITY_PATCH;
        }
        return securityPatch;
    }


}
