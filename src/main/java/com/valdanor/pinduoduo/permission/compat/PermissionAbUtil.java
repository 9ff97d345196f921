/*
 * Reads three permission feature switches, each from a different experiment or config source and
 * each with its own default.
 */
package com.valdanor.pinduoduo.permission.compat;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.startup.ExpHelper;
import com.valdanor.pinduoduo.startup.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.SafeParser;

public class PermissionAbUtil {
    public static boolean isStorageAdapterEnabled() {
        // True whenever AppBuildConfig reports it is not ready, whatever the experiment says;
        // otherwise the startup experiment decides, defaulting to true.
        return StartupAbHelper.getAb("ab_adapter_t_write_storage_per", true) || !AppBuildConfig.isReady();
    }

    public static boolean isNewLocationCheckerEnabled() {
        // The experiment value is a string parsed as a boolean, defaulting to "true".
        return SafeParser.parseBoolean(ExpHelper.getExpValue("ab_permission_new_location_checker_6690", "true"));
    }

    public static boolean isColorOsPermissionOptEnabled() {
        // Off unless the experiment turns it on.
        return AbTestManager.getBoolean("ab_permission_use_color_os_permission_opt_6990", false);
    }
}
