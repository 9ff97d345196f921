/*
 * Source-only annotation naming status bar state codes; the values 1, 2 and 5 are not contiguous,
 * so treat them as codes, not indices.
 */
package com.valdanor.pinduoduo.push.statusbar;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 状态值：
 *
 * 1: EXPAND
 * 2: FOLD
 * 5: DETECT_FINISHED
 */
@Retention(RetentionPolicy.SOURCE)
public @interface IStatusBarDetectState {
  public static final int EXPAND = 1;
  public static final int FOLD = 2;
  public static final int DETECT_FINISHED = 5;
}
