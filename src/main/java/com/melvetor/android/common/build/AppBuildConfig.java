/*
 * Holds build and release metadata as mutable public static fields. The static initializer runs
 * after every field initializer above it. It overwrites many of those values through
 * initFromDefaults and initRetryLimits, and only then copies the results into the alias fields.
 * Version values are private and read through getters, and two helpers append fixed per-ABI
 * SoBuildInfo entries to a caller's list.
 */
package com.melvetor.android.common.build;

import java.util.List;

public class AppBuildConfig {

    public static String channel = "";
    public static String packageName = "";
    public static String buildType = "";
    public static String branch = "";
    public static String buildTag = "";
    public static String buildHost = "";
    public static String buildUser = "";
    /**
     * Starts at 50, but initRetryLimits lowers it to 2 during class init; soTimeoutSec below is
     * handled the same way.
     */
    public static int soRetryCount = 50;
    public static int soTimeoutSec = 50;
    public static String buildExtra = "";
    /**
     * A JSON object that maps a library name to the names it depends on; initFromDefaults replaces
     * it with "{}" at class init, so after that readers see an empty map, not this one.
     */
    public static String soDependencyMap = "{\"sargeras\":[\"fdk_aac\"],\"almighty_ai_session\":[\"pnn\"],\"aipin_wrapper\":[\"pnn\"],\"soft264_native_encoder\":[\"soft264\"],\"image_search_mobile\":[\"almighty_ai_session\",\"pnn\"],\"face_anti_spoofing\":[\"pnn\"],\"pdd_pnn_plugins\":[\"pnn\"]}";
    public static boolean isInternal = false;
    public static int patchLevel = 0;
    public static String buildRemark = "";
    public static boolean enabled = true;
    public static long buildTimestamp = 1;
    public static boolean useCompressed = false;
    public static boolean verified = false;
    private static int versionCode;
    private static String versionName = "";
    public static boolean debugMode = false;
    public static String packageNameAlt = "com.valdanor.pinduoduo";
    public static String buildKind = "release";
    public static String buildDevice = "";
    @Deprecated
    public static int legacyVersionCode = 0;
    @Deprecated
    public static String legacyVersionName = "";
    public static String gitStatus = "";
    public static boolean isPreview = false;
    public static boolean isSimulator = false;
    public static boolean isOfficial = false;
    public static String buildCode = "";
    public static String commitId = "";
    public static boolean isOverseas = false;
    public static boolean isDevBuild = false;
    public static boolean isTestBuild = false;
    public static boolean isStaging = false;
    public static String abiFilter = "";
    public static String commitIdFull = "";
    public static int compileSdk = 27;
    public static String buildArch = "";
    public static boolean useNativeHook = false;
    public static String proxyHost = "";
    public static String proxyPort = "";
    public static String signingKey = "";
    public static String mirrorUrl = "";
    public static String regionCode = "";
    // Other names of the values above, set from them at class init.
    /** The main process, named after the package. */
    public static String processName = "";
    public static boolean DEBUG;
    public static String COMMIT_ID = "";
    public static String BUILD_VERSION = "";

    static {
        // The order matters: defaults must be applied before the aliases below are copied,
        // otherwise processName, DEBUG, COMMIT_ID and BUILD_VERSION would keep the field
        // initializers' values.
        initFromDefaults();
        initRetryLimits();
        // The aliases are one-time copies, so assigning packageNameAlt, debugMode, commitId or
        // buildCode later does not update them.
        processName = packageNameAlt;
        DEBUG = debugMode;
        COMMIT_ID = commitId;
        BUILD_VERSION = buildCode;
    }

    public static boolean isReady() {
        // True only while enabled is true and debugMode is false; with the values set at class
        // init it returns true.
        return enabled && !debugMode;
    }

    public static SoBuildInfo findSoInfo(String soName) {
        return null;
    }

    public static void addV7aSoInfos(List<SoBuildInfo> list) {
        // Appends two entries without clearing the list, so calling this twice on one list yields
        // duplicates; the list must be non-null and mutable.
        list.add(new SoBuildInfo("1756627061575", "dyncommon", "", "275e1ee9c20572330fed453677ddd2a7", "4.3.0", "com.valdanor.pinduoduo.v7alibdyncommon", 3));
        list.add(new SoBuildInfo("1731246548775", "pxing_android", "", "54b046c4a27c87c1ad0d09503c1f6883", "0.68.0", "com.valdanor.pinduoduo.v7alibpxing_android", 3));
    }

    public static SoBuildInfo findSoInfoForAbi(String soName) {
        return null;
    }

    /**
     * Same contract as addV7aSoInfos: it appends two entries and clears nothing.
     */
    public static void addV64SoInfos(List<SoBuildInfo> list) {
        list.add(new SoBuildInfo("1756627061565", "dyncommon", "", "fb8df9df1b04471c8030580938ebe350", "4.4.0", "com.valdanor.pinduoduo.v64libdyncommon", 3));
        list.add(new SoBuildInfo("1731246548774", "pxing_android", "", "df929fee91a4cabf5e74e8cb1493e366", "0.67.0", "com.valdanor.pinduoduo.v64libpxing_android", 3));
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getAppVersion() {
        return versionName;
    }

    /**
     * Overwrites field defaults; for example versionCode becomes 15400 and versionName "1.54.0",
     * so getVersionCode and getVersionName return those after class init.
     */
    private static void initFromDefaults() {
        packageNameAlt = "com.valdanor.deliver";
        buildKind = "release";
        commitId = "7a014b6e22ecd7b740719e93fb908af24f93e15f";
        debugMode = false;
        isPreview = false;
        buildCode = "00001";
        isOverseas = false;
        gitStatus = "none";
        patchLevel = 0;
        abiFilter = "all";
        versionCode = 15400;
        versionName = "1.54.0";
        compileSdk = 30;
        commitIdFull = "7a014b6e22ecd7b740719e93fb908af24f93e15f";
        legacyVersionCode = 15400;
        legacyVersionName = "1.54.0";
        buildTimestamp = 1778766205128L;
        soDependencyMap = "{}";
    }

    /**
     * Lowers both limits to 2 instead of the 50 given in their declarations.
     */
    private static void initRetryLimits() {
        soRetryCount = 2;
        soTimeoutSec = 2;
    }
}
