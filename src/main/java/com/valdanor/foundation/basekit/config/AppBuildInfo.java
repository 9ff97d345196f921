package com.valdanor.foundation.basekit.config;

/**
 * App Build Information
 */
public class AppBuildInfo {
    /**
     * Package name
     */
    public static String packageName = "com.valdanor.deliver";
    
    /**
     * Build type
     */
    public static String buildType = "release";
    
    /**
     * Build flavor
     */
    public static String buildFlavor = "";
    
    /**
     * Version code (legacy)
     * Note: Use getVersionCode() instead of direct access
     */
    @Deprecated
    public static int versionCodeLegacy;

    /**
     * Version code
     * Use {@link #getVersionCode()} for access
     */
    private static int versionCode;

    /**
     * Returns the value set in initDefaults. versionCodeLegacy holds the same number, so the two
     * need to change together.
     */
    public static int getVersionCode()
    {
        return versionCode;
    }
    
    /**
     * Version name (legacy)
     * Note: Use getVersionName() instead of direct access
     */
    @Deprecated
    public static String versionNameLegacy = "";

    /**
     * Version name
     * Use {@link #getVersionName()} for access
     */
    private static String versionName = "";
    
    /**
     * Build branch name
     */
    public static String buildBranch = "";
    
    /**
     * Whether it's a test build
     */
    public static boolean isTestBuild;
    
    /**
     * Whether it's a debug build
     */
    public static boolean isDebugMode;
    
    /**
     * Build machine identifier
     */
    public static String buildMachine = "";
    
    /**
     * Build sequence number
     */
    public static String buildSequence = "";

    /**
     * Git commit hash
     */
    public static String gitCommitHash = "";
    
    /**
     * Whether the build is minified
     */
    public static boolean isMinified;
    
    /**
     * Build tag
     */
    public static String buildTag;
    
    /**
     * Build initiator/user
     */
    public static String buildUser = "";
    
    /**
     * Build scope
     */
    public static String buildScope = "";
    
    /**
     * Full Git commit hash
     */
    public static String gitCommitHashFull = "";
    
    /**
     * Minimum supported version
     */
    public static int minSupportedVersion = 27;
    
    /**
     * Whether logging is enabled
     * Use {@link #isLoggingEnabled()} for access
     */
    public static boolean isLoggingEnabled;
    
    /**
     * Whether auto update is enabled
     */
    public static boolean isAutoUpdate;
    
    /**
     * Build revision number
     */
    public static int buildRevision;
    
    /**
     * Build extra information
     */
    public static String buildExtra = "";
    
    /**
     * Build timestamp
     */
    public static long buildTimestamp;

    /**
     * Hot patch the build was made for (empty when none); PatchInitTask logs them
     */
    public static String patchVersion = "";

    public static String patchType = "";
    
    /**
     * Sets the build values; called once from the static initializer.
     */
    private static void initDefaults() {
        // Runs from the static block below, after every field initializer above, so these
        // assignments win. For example, minSupportedVersion reads 30, not 27, once the class is
        // loaded.
        packageName = "com.valdanor.deliver";
        isAutoUpdate = true;
        isLoggingEnabled = false;
        
        buildType = "release";
        gitCommitHash = "7a014b6e22ecd7b740719e93fb908af24f93e15f";
        isDebugMode = false;
        isTestBuild = false;
        buildSequence = "00001";
        
        isMinified = false;
        buildExtra = "none";
        buildRevision = 0;
        buildScope = "all";
        
        // versionCode and versionName are set as a pair here (15400 with "1.54.0"), and the same
        // pair is repeated in the legacy fields further down.
        versionCode = 15400;
        versionName = "1.54.0";
        minSupportedVersion = 30;
        gitCommitHashFull = "7a014b6e22ecd7b740719e93fb908af24f93e15f";
        
        versionCodeLegacy = 15400;
        versionNameLegacy = "1.54.0";
        buildTimestamp = 1778766205128L;
        // Assigned "" so buildTag is never null after class load, although its declaration leaves
        // it unset.
        buildTag = "";
    }
    
    // Initialize on class load
    static {
        // Must stay below every static field declaration. A field initializer placed after this
        // block would overwrite the value set in initDefaults.
        initDefaults();
    }
    
    
    public static boolean isDebugMode() {
        return isDebugMode;
    }

    /**
     * Reads the same flag as isLoggingEnabled(); there is no separate trace setting.
     */
    public static boolean isTraceEnabled(){
        return isLoggingEnabled;
    }

    public static boolean isLoggingEnabled(){
        return isLoggingEnabled;
    }


    public static String getVersionName()
    {
        return versionName;
    }

}
