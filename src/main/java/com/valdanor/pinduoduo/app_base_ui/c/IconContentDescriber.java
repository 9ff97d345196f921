/*
 * Sets an accessibility content description on a view from an icon key. The key is first mapped to
 * a case number by its hash code plus an equality check. The case number then picks one of four
 * string resources: back, share, camera or delete. A null key, a null view or an unknown key
 * leaves the description unchanged.
 */
package com.valdanor.pinduoduo.app_base_ui.c;

import android.content.Context;
import android.view.View;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class IconContentDescriber {

  public static void setIconDescription(String iconKey, View view) {
    if ((iconKey == null) || (view == null)) {
      return;
    }
    Context context = view.getContext();
    int i = -1;
    int hash = SafeCollections.hashCodeOf(iconKey);
    // A hash match alone is not enough: each case also compares the full string, so a colliding
    // key keeps i at -1.
    switch (hash) {
      case 3064956:
        if (SafeCollections.equalsSafe(iconKey, "e7f0")) {
          i = 5;
        }
        break;
      case 3064927:
        if (SafeCollections.equalsSafe(iconKey, "e7e2")) {
          i = 3;
        }
        break;
      case -1549967990:
        if (SafeCollections.equalsSafe(iconKey, "\\ue985")) {
          i = 4;
        }
        break;
      case -1549968471:
        if (SafeCollections.equalsSafe(iconKey, "\\ue7ec")) {
          i = 1;
        }
        break;
      case 3064976:
        if (SafeCollections.equalsSafe(iconKey, "e7ec")) {
          i = 0;
        }
        break;
      case -1549967991:
        if (SafeCollections.equalsSafe(iconKey, "\\ue984")) {
          i = 2;
        }
        break;
      case 3062384:
        if (SafeCollections.equalsSafe(iconKey, "e621")) {
          i = 6;
        }
        break;
      default:
        break;
    }
    switch (i) {
      case 0:
      case 1:
      case 2:
        view.setContentDescription(context.getString(R.string.app_base_ui_read_str_back));
        break;
      case 3:
      case 4:
        view.setContentDescription(context.getString(R.string.app_base_ui_read_str_share));
        break;
      case 5:
        view.setContentDescription(context.getString(R.string.app_base_ui_read_str_camera));
        break;
      case 6:
        view.setContentDescription(context.getString(R.string.app_base_ui_read_str_delete));
        break;
    }
  }
}
