/*
 * Static accessors that read three experiment switches from AbTestManager. The first two use
 * isFlowControl with default true, and the third uses getBoolean with default false.
 */
package com.valdanor.pinduoduo.app_base_ui.c;

import com.valdanor.core.abtest.AbTestManager;

public class AbTestFlags {

  public static boolean isNewHourFeatureEnabled() {
    return AbTestManager.getAbTest().isFlowControl("ab_base_ui_enable_date_picker_new_hour_feature_6480", true);
  }

  public static boolean isEdgeCaseFixEnabled() {
    return AbTestManager.getAbTest().isFlowControl("ab_base_ui_fix_date_picker_edge_case_6480", true);
  }

  public static boolean isMaxMinSameCaseFixEnabled() {
    return AbTestManager.getBoolean("ab_base_ui_fix_max_min_same_case_6640", false);
  }
}
