/*
 * Compares dotted version strings segment by segment as integers, and checks the app's own version
 * name against a min/max range where "-∞" and "+∞" mean no bound. isNewerVersion and isNewerThan
 * share one loop with the argument roles swapped; isAtLeastVersion adds string equality on top of
 * isNewerThan, and isInVersionRange calls it in both directions.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

public class VersionUtils2 {

    @Deprecated
    public static boolean isNewerVersionDeprecated(String originVersion, String targetVersion) {
        return isNewerVersion(originVersion, targetVersion);
    }

    /**
     * 判断 targetVersion 是否比 originVersion 新<br>
     * 1. originVersion 为空，targetVersion 不为空时返回 true <br>
     * 2. 逐段比较版本号，targetVersion 较大时返回 true<br>
     * originVersion 和 targetVersion 相等的情况直接返回 false
     *
     * @return 是否较新版本
     */
    public static boolean isNewerVersion(String originVersion, String targetVersion) {
        // An empty origin with a non-empty target counts as newer; both empty falls through to
        // false below.
        if (TextUtils.isEmpty(originVersion) && !TextUtils.isEmpty(targetVersion)) {
            return true;
        }

        if (TextUtils.isEmpty(originVersion)
                || TextUtils.isEmpty(targetVersion)
                || TextUtils.equals(originVersion, targetVersion)) {
            return false;
        }

        // The regex "\\." splits on a literal dot.
        String[] enableVersionArr = SafeCollections.split(originVersion, "\\.");
        String[] minLimitVersionArr = SafeCollections.split(targetVersion, "\\.");
        // The loop bound is the longer string's character count, not its segment count; segments
        // past an array's end read as 0, so "1.2" against "1.2.0" finds no difference and returns
        // false.
        int length = Math.max(SafeCollections.length(originVersion), SafeCollections.length(targetVersion));

        for (int i = 0; i < length; i++) {
            int enableVersion = 0;
            int miniLimitVersion = 0;
            if (i < enableVersionArr.length) {
                enableVersion = SafeFormatUtils.safeParseInt(enableVersionArr[i]);
            }

            if (i < minLimitVersionArr.length) {
                miniLimitVersion = SafeFormatUtils.safeParseInt(minLimitVersionArr[i]);
            }

            if (enableVersion != miniLimitVersion) {
                // Comparison is numeric, not textual: origin "1.9" and target "1.10" differ at
                // segment 1, where 10 > 9, so the result is true.
                return miniLimitVersion > enableVersion;
            }
        }

        // 版本号相等，不可用
        return false;
    }

    public static boolean isAtLeastVersion(String actualVersion, String expectedVersion) {
        // TextUtils.equals also treats two nulls as equal, so isAtLeastVersion(null, null) is
        // true.
        if (TextUtils.equals(expectedVersion, actualVersion)) {
            return true;
        }
        return isNewerThan(actualVersion, expectedVersion);
    }

    /**
     * 验证所给出的版本号是否比目标版本号大，大则可用直接返回true
     */
    public static boolean isNewerThan(String versionUnderTest, String targetVersion) {
        // An empty version under test is never newer, even against an empty target; otherwise an
        // empty target is always beaten.
        if (TextUtils.isEmpty(versionUnderTest)) {
            return false;
        }
        if (TextUtils.isEmpty(targetVersion)) {
            return true;
        }

        String[] targetVersionArr = SafeCollections.split(targetVersion, "\\.");
        String[] versionUnderTestArr = SafeCollections.split(versionUnderTest, "\\.");
        int length = Math.max(SafeCollections.length(targetVersion), SafeCollections.length(versionUnderTest));

        for (int i = 0; i < length; i++) {
            int targetVersionNumber = 0;
            int versionUnderTestNumber = 0;
            if (i < targetVersionArr.length) {
                targetVersionNumber = SafeFormatUtils.safeParseInt(targetVersionArr[i]);
            }

            if (i < versionUnderTestArr.length) {
                versionUnderTestNumber = SafeFormatUtils.safeParseInt(versionUnderTestArr[i]);
            }

            if (targetVersionNumber != versionUnderTestNumber) {
                return versionUnderTestNumber > targetVersionNumber;
            }
        }

        // 版本号相等，不可用
        return false;
    }

    /**
     * @param minVersion 为-∞ 代表最小版本无限制
     * @param maxVersion 为+∞代表最大版本无限制
     * @return 当前版本是否在minVersion到maxVersion
     */
    public static boolean isInVersionRange(String minVersion, String maxVersion) {
        String versionName = AppBuildConfig.getVersionName();
        boolean minContains = false;
        if (TextUtils.equals(minVersion, "-\u221e")) {
            minContains = true;
        }
        if (!minContains) {
            // Current version at least minVersion; for example, current "7.1.5" against min "6.0"
            // differs at segment 0, where 7 > 6.
            minContains = VersionUtils2.isAtLeastVersion(versionName, minVersion);
        }
        boolean maxContains = false;
        if (TextUtils.equals(maxVersion, "+\u221e")) {
            maxContains = true;
        }
        if (!maxContains) {
            // Arguments are swapped to test maxVersion at least current: max "7.2" against current
            // "7.1.5" gives 2 > 1 at segment 1, so the version is in range.
            maxContains = VersionUtils2.isAtLeastVersion(maxVersion, versionName);
        }
        return minContains && maxContains;
    }
}
