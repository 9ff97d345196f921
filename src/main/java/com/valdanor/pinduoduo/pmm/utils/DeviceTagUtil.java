/*
 * Turns the device brand and the Android major version into string codes, using lookup tables from
 * the "pmm.system_tags_config" entry. A built-in JSON default supplies the tables when the entry
 * is absent. The tables are parsed once, when the class initializes, with no change listener, so
 * later config updates are not seen. Each getter returns a fixed fallback, "-1" for the brand and
 * "47" for the OS version, when the table or the key is unavailable.
 */
package com.valdanor.pinduoduo.pmm.utils;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.Locale;
import java.util.Map;

/**
 * 系统tag工具类
 */
public class DeviceTagUtil {
    /**
     * Gson binds "device_config" (upper-case brand to code) and "osV_config" (major version string
     * to code) into these maps.
     */
    public static class DeviceTagConfig {
        @SerializedName("device_config")
        Map<String, String> deviceConfig;

        @SerializedName("osV_config")
        Map<String, String> osVConfig;
    }

    /**
     * Final and assigned only in the static block, so the parsed tables stay fixed for the life of
     * the process.
     */
    private final static DeviceTagConfig config;

    static {
        String systemTagsConfigStr = ConfigServiceProxy.getInstance().getConfiguration("pmm.system_tags_config", "{\n" +
                "    \"device_config\": {\n" +
                "        \"360\": \"31\",\n" +
                "        \"OPPO\": \"2\",\n" +
                "        \"HUAWEI\": \"3\",\n" +
                "        \"VIVO\": \"1\",\n" +
                "        \"HONOR\": \"35\",\n" +
                "        \"REDMI\": \"36\",\n" +
                "        \"XIAOMI\": \"5\",\n" +
                "        \"SAMSUNG\": \"6\",\n" +
                "        \"REALME\": \"37\",\n" +
                "        \"ONEPLUS\": \"13\",\n" +
                "        \"MEIZU\": \"8\",\n" +
                "        \"LENOVO\": \"14\",\n" +
                "        \"SMARTISAN\": \"12\",\n" +
                "        \"MEITU\": \"34\",\n" +
                "        \"NUBIA\": \"21\",\n" +
                "        \"GIONEE\": \"7\",\n" +
                "        \"HISENSE\": \"28\",\n" +
                "        \"ZTE\": \"18\",\n" +
                "        \"NOKIA\": \"32\",\n" +
                "        \"DOOV\": \"24\",\n" +
                "        \"BLACKSHARK\": \"38\",\n" +
                "        \"LETV\": \"9\",\n" +
                "        \"COOLPAD\": \"11\"\n" +
                "    },\n" +
                "    \"osV_config\": {\n" +
                "        \"4\": \"1\",\n" +
                "        \"5\": \"4\",\n" +
                "        \"6\": \"2\",\n" +
                "        \"7\": \"6\",\n" +
                "        \"8\": \"5\",\n" +
                "        \"9\": \"54\",\n" +
                "        \"10\": \"57\",\n" +
                "        \"11\": \"58\",\n" +
                "        \"12\": \"59\",\n" +
                "        \"13\": \"66\",\n" +
                "        \"14\": \"69\"\n" +
                "    }\n" +
                "}");
        Logger2.info("PddReport.SystemTagsUtil", "parseSystemTagsConfig, systemTagsConfigStr:" + systemTagsConfigStr);
        config = JSONFormatUtils.fromJson(systemTagsConfigStr, DeviceTagConfig.class);
    }

    public static String getDeviceTag() {
        // Locale.ROOT keeps upper-casing independent of the user's locale, so "Xiaomi" always
        // becomes "XIAOMI" and matches the upper-case keys, mapping to "5" with the default table.
        String deviceName = Build.BRAND.toUpperCase(Locale.ROOT);
        if (TextUtils.isEmpty(deviceName)) {
            return "-1";
        }
        DeviceTagConfig myConfig = config;
        // A failed parse or a missing "device_config" map falls back to "-1" rather than throwing.
        if (myConfig == null || EmptyCheck.isEmpty(myConfig.deviceConfig)) {
            return "-1";
        }
        if (myConfig.deviceConfig.containsKey(deviceName)) {
            return SafeCollections.get(myConfig.deviceConfig, deviceName);
        } else {
            // Unknown brands are logged and fall through to the "-1" fallback below.
            Logger2.warn("PddReport.SystemTagsUtil", "getDeviceTag but not found, brand:" + deviceName);
        }
        return "-1";
    }

    public static String getOsVersion() {
        try {
            DeviceTagConfig myConfig = config;
            if (myConfig == null) {
                return "47";
            }
            // Keeps only the major part of the release string, e.g. "10.0.1" splits to "10", which
            // the default table maps to "57"; "9" maps to "54".
            String version = Build.VERSION.RELEASE.split("\\.")[0];
            Map<String, String> osvConfig = myConfig.osVConfig;
            if (osvConfig != null && osvConfig.containsKey(version)) {
                return SafeCollections.get(osvConfig, version);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "47";
    }
}
