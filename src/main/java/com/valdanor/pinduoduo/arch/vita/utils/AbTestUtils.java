/*
 * Answers feature-flag questions for the Vita component system. Some flags come from config-center
 * experiment strings parsed as booleans, others from AbTestManager or PureAbTest, and most methods
 * force the flag on in a debug build. The first six flags are cached in static Boolean fields on
 * their first call, so their value stays fixed for the rest of the process; the remaining methods
 * read again on every call. isAutoCleanEnabled builds on two of the cached recorder flags. The two
 * pull-push checks must pass a process-update or all-component gate before their own experiment is
 * read.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.abtest.pure.PureAbTest;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

public class AbTestUtils {

    /**
     * Null means not read yet; the first call stores the result, so a later change in the config
     * center is not seen by this process.
     */
    private static Boolean accessRecorderEnabled;
    public static boolean isAccessRecorderEnabled(){
        if(accessRecorderEnabled == null){
            // The experiment string defaults to "false" and the debug flag is ORed in, so a debug
            // build is enabled whatever the experiment says.
            accessRecorderEnabled =
                    SafeFormatUtils.safeParseBoolean(
                            VitaContext.getConfigCenter().getExpValue("ab_vita_access_recorder_7000", "false"))
                            || AppBuildConfig.debugMode;
        }
        return NullUnboxGuard.unboxBoolean(accessRecorderEnabled);
    }

    private static Boolean visitEnabled;
    public static boolean isVisitEnabled(){
        if(visitEnabled == null){
            visitEnabled =
                    SafeFormatUtils.safeParseBoolean(
                            VitaContext.getConfigCenter().getExpValue("ab_vita_visit_7100", "false"))
                            || AppBuildConfig.debugMode;
        }
        return NullUnboxGuard.unboxBoolean(visitEnabled);
    }

    private static Boolean versionRecorderEnabled;
    public static boolean isVersionRecorderEnabled(){
        if(versionRecorderEnabled == null){
            // Debug mode is tested first here, so a debug build never queries the config center
            // for this key.
            versionRecorderEnabled = AppBuildConfig.debugMode ||
                    SafeFormatUtils.safeParseBoolean(
                    VitaContext.getConfigCenter()
                            .getExpValue("ab_vita_version_recorder_6490", "false"));
        }
        return NullUnboxGuard.unboxBoolean(versionRecorderEnabled);
    }

    private static Boolean v3SoEnabled;
    public static boolean isV3SoEnabled(){
        if(v3SoEnabled == null){
            // Read through AbTestManager.getBoolean with default false, not through the config
            // center string.
            v3SoEnabled = AppBuildConfig.debugMode
                    || AbTestManager.getBoolean("vita_v3_so_7200", false);
        }
        return NullUnboxGuard.unboxBoolean(v3SoEnabled);
    }

    private static Boolean defaultV3SoEnabled;
    public static boolean isDefaultV3SoEnabled(){
        if(defaultV3SoEnabled == null){
            defaultV3SoEnabled = AppBuildConfig.debugMode
                    || AbTestManager.getBoolean("vita_default_v3_so_7260", false);
        }
        return NullUnboxGuard.unboxBoolean(defaultV3SoEnabled);
    }


    private static Boolean predictAutoUpgradeEnabled;
    public static boolean isPredictAutoUpgradeEnabled(){
        if(predictAutoUpgradeEnabled == null){
            // No debug override, so a debug build follows the experiment like any other build.
            predictAutoUpgradeEnabled = AbTestManager.getBoolean("vita_predict_auto_upgrade_7240", false);
        }
        return NullUnboxGuard.unboxBoolean(predictAutoUpgradeEnabled);
    }


    /**
     * Not cached: each call reads the config center again.
     */
    public static boolean isPatrolReportMetaInfoEnabled(){
        return AppBuildConfig.debugMode ||
                SafeFormatUtils.safeParseBoolean(VitaContext.getConfigCenter()
                        .getExpValue("ab_vita_patrol_report_meta_info_6770", "false"));
    }

    /**
     * Outside debug, auto clean needs both cached recorder flags and its own key; evaluation stops
     * early, so if access recording is off, neither the version recorder nor the clean key is
     * read.
     */
    public static boolean isAutoCleanEnabled(){
        return AppBuildConfig.debugMode ||
                (isAccessRecorderEnabled() && isVersionRecorderEnabled()
                        && SafeFormatUtils.safeParseBoolean(VitaContext.getConfigCenter()
                        .getExpValue("ab_vita_auto_clean_6660", "false")));
    }

    public static boolean isClientAllComponentUsePullPush(){
        return AbTestManager.getBoolean("ab_vita_client_all_component_use_pull_push_6810", false);
    }

    /**
     * Defaults to "true", so an absent value turns refreshing on a sub thread on.
     */
    public static boolean isRefreshInSubThread(){
        return SafeFormatUtils.safeParseBoolean(VitaContext.getConfigCenter()
                .getExpValue("ab_vita_refresh_in_sub_thread_6840", "true"));
    }

    public static boolean isPullPushFetchEnabled() {
        // This gate runs before the debug check, so even a debug build returns false when the
        // current process is not updated and the all-component switch is off.
        if (!ConfigUpdateJudge.isUpdatedCurrentProcess() && !isClientAllComponentUsePullPush()) {
            return false;
        }
        return AppBuildConfig.debugMode || AbTestManager.getBoolean("ab_vita_pull_push_fetch_6380", false);
    }

    public static boolean isPullPushQueryEnabled() {
        // Same gate as isPullPushFetchEnabled; only the experiment key differs.
        if (!ConfigUpdateJudge.isUpdatedCurrentProcess() && !isClientAllComponentUsePullPush()) {
            return false;
        }
        return AppBuildConfig.debugMode || AbTestManager.getBoolean("ab_vita_pull_push_query_6380", false);
    }

    public static boolean isClientTestEnabled() {
        return AppBuildConfig.debugMode
                || SafeFormatUtils.safeParseBoolean(
                        VitaContext.getConfigCenter().getExpValue("ab_vita_client_test_6380", "false"));
    }

    public static boolean isForbidModeEnabled() {
        return AbTestManager.getBoolean("vita_forbid_mode_7190", false) || AppBuildConfig.debugMode;
    }

    public static boolean isOptFetchComponentEnabled() {
        return AbTestManager.getBoolean("vita_opt_fetch_component_7230", false) || AppBuildConfig.debugMode;
    }

    public static boolean isOptMergeRequestEnabled() {
        // Read through PureAbTest.getFlag rather than AbTestManager.
        return PureAbTest.getFlag("vita_opt_merge_request_7230", false) || AppBuildConfig.debugMode;
    }

}
