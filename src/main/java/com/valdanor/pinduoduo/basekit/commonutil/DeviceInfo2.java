/*
 * Reads device and firmware identity strings from Android system properties and Build fields.
 * Which property is read depends on Build.MANUFACTURER, compared case-insensitively. Each lookup
 * falls back to a Build value or a fixed default when a property is empty or missing. Most lookups
 * catch any Throwable and log it, so the caller gets the fallback value instead of an exception.
 * Only getOsVersion caches its result, in a static field; every other method reads the properties
 * again on each call.
 */
package com.valdanor.pinduoduo.basekit.commonutil;

import android.os.Build;
import android.os.PddSystemProperties;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.util.PropertyReader;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

public class DeviceInfo2 {

    /**
     * Cache for getOsVersion, where null means not yet computed. Once set it is never null, so an
     * empty result is cached as well and the properties are never read again.
     */
    private static String romVersion;

    public static String getOsVersion() {
        // The first non-empty property in the chain below wins. For example, if the first two are
        // empty and the third holds a value, that value is returned and the later properties are
        // never read. Build.DISPLAY is the last resort.
        if (romVersion == null) {
            PropertyReader propertyReader = PropertyReader.getInstance();
            String version = propertyReader.get("ro.vivo.os.version");
            if (TextUtils.isEmpty(version)) {
                version = propertyReader.get("ro.build.version.opporom");
                if (TextUtils.isEmpty(version)) {
                    version = propertyReader.get("ro.build.version.oplusrom");
                    if (TextUtils.isEmpty(version)) {
                        version = propertyReader.get("ro.build.version.emui");
                        if (TextUtils.isEmpty(version)) {
                            version = propertyReader.get("ro.miui.ui.version.name");
                            if (TextUtils.isEmpty(version)) {
                                version = propertyReader.get("ro.smartisan.version");
                                if (TextUtils.isEmpty(version)) {
                                    version = Build.DISPLAY;
                                }
                            }
                        }
                    }
                }
            }
            // If the chain ends in null, an empty string is stored instead, which keeps the cache
            // marked as computed for the null check above.
            if (version == null) {
                version = "";
            }
            romVersion = version;
        }

        return romVersion;
    }

    public static String getMarketModel() {
        // Starts from Build.MODEL, so a manufacturer with no branch, or an exception thrown inside
        // a branch, returns the raw model name.
        String modelName = Build.MODEL;
        try {
            if ("oppo".equalsIgnoreCase(Build.MANUFACTURER) || "realme".equalsIgnoreCase(Build.MANUFACTURER)) {
                modelName = getOplusMarketName();
            } else if ("vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
                modelName = PddSystemProperties.get("ro.vivo.market.name", Build.MODEL);
            } else if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                modelName = PddSystemProperties.get("ro.config.marketing_name", Build.MODEL);
            } else if ("honor".equalsIgnoreCase(Build.MANUFACTURER)) {
                modelName = PddSystemProperties.get("ro.config.marketing_name", Build.MODEL);
            } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                modelName = PddSystemProperties.get("ro.product.marketname", Build.MODEL);
            } else if ("oneplus".equalsIgnoreCase(Build.MANUFACTURER)) {
                // This branch chooses between two lookups by RomOsUtil.isColorOs: the same
                // market-name lookup as the first branch, or a separate series property.
                if (RomOsUtil.isColorOs()) {
                    modelName = getOplusMarketName();
                } else {
                    modelName = PddSystemProperties.get("ro.display.series", Build.MODEL);
                }
            } else if ("zuk".equalsIgnoreCase(Build.MANUFACTURER)) {
                modelName = PddSystemProperties.get("ro.zuk.product.market", Build.MODEL);
            } else if ("lenovo".equalsIgnoreCase(Build.MANUFACTURER)) {
                modelName = PddSystemProperties.get("ro.zuk.product.market", Build.MODEL);
            }
        } catch (Throwable e) {
            Logger2.logThrowable("getMarketModel", e);
        }
        return modelName;
    }

    public static String getRomVersion() {
        // Starts from Build.DISPLAY, so unlisted manufacturers and any exception keep the display
        // build string.
        String romVersion = Build.DISPLAY;
        try {
            if ("oppo".equalsIgnoreCase(Build.MANUFACTURER) || "realme".equalsIgnoreCase(Build.MANUFACTURER)) {
                romVersion = PddSystemProperties.get("ro.build.ota.versionname", Build.DISPLAY);
            } else if ("vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
                // Unlike the other branches, the default here is a fixed literal rather than a
                // Build field, so a missing property yields that literal.
                romVersion = PddSystemProperties.get("ro.vivo.product.version", "vivo");
            } else if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                // Below API 28 the display string is used. From API 28 on, the patch property is
                // read, with Build.VERSION.INCREMENTAL as its default.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // less than android 8.0
                    romVersion = Build.DISPLAY;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { // less than android 9.0
                    romVersion = Build.DISPLAY;
                } else {
                    romVersion = PddSystemProperties.get("hwouc.hwpatch.version", Build.VERSION.INCREMENTAL);
                }
            } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                romVersion = Build.VERSION.INCREMENTAL;
            } else if ("meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
                romVersion = Build.DISPLAY;
            } else if ("oneplus".equalsIgnoreCase(Build.MANUFACTURER)) {
                if (RomOsUtil.isColorOs()) {
                    romVersion = PddSystemProperties.get("ro.build.ota.versionname", Build.DISPLAY);
                } else {
                    romVersion = Build.DISPLAY;
                }
            } else if ("zuk".equalsIgnoreCase(Build.MANUFACTURER)) {
                romVersion = Build.VERSION.INCREMENTAL;
            } else if ("lenovo".equalsIgnoreCase(Build.MANUFACTURER)) {
                romVersion = Build.VERSION.INCREMENTAL;
            }
        } catch (Throwable e) {
            Logger2.logThrowable("getRomVersion", e);
        }
        return romVersion;
    }

    private static String getOplusMarketName() {
        // The first property gets an empty default so its absence can be tested. The second
        // property falls back to Build.MODEL.
        String modelName = PddSystemProperties.get("ro.vendor.oplus.market.name", "");
        if (TextUtils.isEmpty(modelName)) {
            modelName = PddSystemProperties.get("ro.oppo.market.name", Build.MODEL);
        }

        return modelName;
    }

    public static String getSecurityPatch() {
        String securityPatch;
        // Build.VERSION.SECURITY_PATCH exists only from API 23, so older devices read the platform
        // property directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On EMUI a vendor-specific patch property takes precedence when it is non-empty.
            // Otherwise execution falls through to the standard field.
            if (RomOsUtil.isEmui()) {
                securityPatch = PddSystemProperties.get("ro.huawei.build.version.security_patch");
                if (!TextUtils.isEmpty(securityPatch)) {
                    return securityPatch;
                }
            }

            securityPatch = Build.VERSION.SECURITY_PATCH;
        } else {
            securityPatch = PddSystemProperties.get("ro.build.version.security_patch");
        }

        return securityPatch;
    }

    public static String getBuildDate() {
        String date = "";
        try {
            // Returns an empty string both when the property is absent and when the read throws.
            date = PddSystemProperties.get("ro.build.date", "");
        } catch (Throwable e) {
            Logger2.logThrowable("getBuildDate", e);
        }
        return date;
    }


    /**
     * 获取设备刚出厂时的 Android API
     *
     * @return api level;
     */
    public static int getFirstApiLevel() {
        // API 15 is the result both when the property is missing and when the read throws, because
        // the initial value is replaced only on a successful read.
        int firstApi = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        try {
            firstApi = PddSystemProperties.getInt("ro.product.first_api_level", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
        } catch (Throwable e) {
            Logger2.logThrowable("getFirstApiLevel", e);
        }
        return firstApi;
    }
}
