/*
 * Helpers for page-time reporting. getPageName reads a NameHolder's name or returns an empty
 * string, isReportable asks a BaseFragment whether page timing is on, and isApmReportEnabled reads
 * an A/B flag.
 */
package com.valdanor.foundation.apm.util;

import android.support.v4.app.Fragment;

import com.melvetor.android.common.interfaces.NameHolder;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.base.BaseFragment;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;

public class ApmPageUtils {

    /**
     * Null until the first isApmReportEnabled call, which reads the flag once with a default of
     * true and caches it for the rest of the process.
     */
    private static Boolean abEnableReport;

    public static String getPageName(Fragment fragment) {
        if (fragment instanceof NameHolder) {
            return ((NameHolder) fragment).getName2();
        }
        return "";
    }

    public static boolean isReportable(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            return ((BaseFragment) fragment).isPageTimeEnabled();
        }
        return false;
    }

    public static boolean isApmReportEnabled() {
        if (abEnableReport == null) {
            abEnableReport = AbTestManager.getBoolean("ab_enable_apm_report_13900", true);
            Logger2.c("ApmPageUtils", "abEnableReport:" + NullUnboxGuard.unboxBoolean(abEnableReport));
        }
        return NullUnboxGuard.unboxBoolean(abEnableReport);
    }
}
