/*
 * Exposes build-time version values from AppBuildConfig and compares dotted version strings
 * numerically, one segment at a time. needUpgrade checks a given version against the installed
 * version name, and versionCompare checks a new version against an old one under the same rules.
 * Segments that are not integers count as 0, and any exception during a comparison yields false.
 */
package com.valdanor.pinduoduo.basekit.commonutil;

import android.content.Context;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;

public class VersionUtils {
    private static final String TAG = "VersionUtils";

    public static String getManifestVersionName() {
        // These read the legacy fields, which are separate from the values that getVersionName()
        // and getVersionCode() return.
        return AppBuildConfig.legacyVersionName;
    }

    public static int getManifestVersionCode() {
        return AppBuildConfig.legacyVersionCode;
    }

    public static String getVersionName() {
        return AppBuildConfig.getVersionName();
    }

    public static int getVersionCode() {
        return AppBuildConfig.getVersionCode();
    }

    /**
     * The context is ignored; both deprecated overloads return the same values as the no-argument
     * getters.
     */
    @Deprecated
    public static String getVersionName(Context context) {
        return AppBuildConfig.getVersionName();
    }

    @Deprecated
    public static int getVersionCode(Context context) {
        return AppBuildConfig.getVersionCode();
    }

    public static long getVolantisNo() {
        // Returns AppBuildConfig.buildTimestamp.
        return AppBuildConfig.buildTimestamp;
    }

    public static boolean needUpgrade(Context context, String version) {
        // Returns false for a null context, an empty version, or an empty local version name.
        if (context == null || TextUtils.isEmpty(version)) {
            return false;
        }

        String localVersion = getVersionName(context);
        if (TextUtils.isEmpty(localVersion)) {
            return false;
        }

        try {
            String[] appServerVersionArray = version.split("\\.");
            String[] applicationVersionArray = localVersion.split("\\.");

            int appServerArrayLength = appServerVersionArray.length;
            int applicationArrayLength = applicationVersionArray.length;

            // The first segment that differs decides the result. For example, server "6.10"
            // against local "6.9" compares 10 with 9 and returns true, where a plain string
            // comparison would not.
            for (int i = 0; i < Math.min(applicationArrayLength, appServerArrayLength); ++i) {
                int app = NumberParser.toInt(appServerVersionArray[i]);
                int application = NumberParser.toInt(applicationVersionArray[i]);

                if (app > application) {
                    return true;
                } else if (app < application) {
                    return false;
                }
            }

            // Once the shared segments are equal, extra server segments matter only if one of them
            // is non-zero: "6.9.1" against "6.9" is true, but "6.9.0" is false. A longer local
            // version gives false.
            if (appServerArrayLength > applicationArrayLength) {
                for (int i = applicationArrayLength; i < appServerArrayLength; ++i) {
                    int num = NumberParser.toInt(appServerVersionArray[i]);
                    if (num != 0) {
                        return true;
                    }
                }
            } else if (appServerArrayLength == applicationArrayLength) {
                int serverLastIndex = appServerArrayLength - 1;
                int localLastIndex = applicationArrayLength - 1;

                int server = NumberParser.toInt(appServerVersionArray[serverLastIndex]);

                int local = NumberParser.toInt(applicationVersionArray[localLastIndex]);

                if (server > local) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean versionCompare(String oldVersion, String newVersion) {
        if (TextUtils.isEmpty(newVersion) ) return false;
        if (TextUtils.isEmpty(oldVersion)) return false;
        // Identical strings return false before any parsing. "6.9" against "6.09" differ as
        // strings but parse equal, so they also end as false.
        boolean res = !TextUtils.equals(newVersion, oldVersion);
        if (!res) return res;
        try {
            String[] newVersionArr = newVersion.split("\\.");
            String[] oldVersionArr = oldVersion.split("\\.");

            int newVersionVarLen = newVersionArr.length;
            int oldVersionVarLen = oldVersionArr.length;

            // Example: old "5.2" and new "5.10" returns true, while new "5.1" against old "5.2"
            // returns false at the second segment.
            for (int i = 0; i < Math.min(oldVersionVarLen, newVersionVarLen); ++i) {
                int new_var = NumberParser.toInt(newVersionArr[i]);
                int old_var = NumberParser.toInt(oldVersionArr[i]);

                if (new_var > old_var) {
                    return true;
                } else if (new_var < old_var) {
                    return false;
                }
            }

            // A longer new version is newer only if one of its extra segments is non-zero, so
            // "5.2.0" against "5.2" is false.
            if (newVersionVarLen > oldVersionVarLen) {
                for (int i = oldVersionVarLen; i < newVersionVarLen; ++i) {
                    int num = NumberParser.toInt(newVersionArr[i]);
                    if (num != 0) {
                        return true;
                    }
                }
            } else if (newVersionVarLen == oldVersionVarLen) {
                int serverLastIndex = newVersionVarLen - 1;
                int localLastIndex = oldVersionVarLen - 1;

                int server = NumberParser.toInt(newVersionArr[serverLastIndex]);

                int local = NumberParser.toInt(oldVersionArr[localLastIndex]);

                return server > local;
            }
        } catch (Exception ignore) {
            return false;
        }
        return false;
    }
}
