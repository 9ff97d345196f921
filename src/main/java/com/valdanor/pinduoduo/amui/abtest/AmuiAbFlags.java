/*
 * Static feature switches read from the A/B test manager, each passing true as the default value.
 * Two of them query flow-control flags and two query boolean keys.
 */
package com.valdanor.pinduoduo.amui.abtest;

import com.valdanor.core.abtest.AbTestManager;

public class AmuiAbFlags {
    public static boolean isExceptionSafeReportEnabled() {
        return AbTestManager.getAbTest().isFlowControl("ab_open_exception_safe_report_5300", true);
    }

    public static boolean isIconViewTypefaceCacheEnabled() {
        return AbTestManager.getAbTest().isFlowControl("ab_amui_library_enable_icon_view_typeface_cache", true);
    }

    public static boolean isReplaceTintValueWayEnabled() {
        return AbTestManager.getBoolean("ab_social_library_enable_replace_get_tint_value_way_7010", true);
    }

    public static boolean isInitDefaultColorFilterEnabled() {
        return AbTestManager.getBoolean("ab_social_library_enable_init_default_color_filter_7010", true);
    }

}
