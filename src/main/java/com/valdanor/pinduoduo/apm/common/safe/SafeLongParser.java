/*
 * Parses long text without throwing, returning a default (0 unless given) when the text is empty
 * or unparsable, and logging unparsable input at debug level.
 */
package com.valdanor.pinduoduo.apm.common.safe;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

public class SafeLongParser {
  public static long parseLong(String s) {
    return parseLong(s, 0L);
  }
  public static long parseLong(String s, long def) {
    long longValue = def;
    try {
      // Null or empty text returns the default before parsing, so it is never logged.
      if (TextUtils.isEmpty(s)) {
        return def;
      }
      longValue = Long.parseLong(s);
    } catch (Throwable e) {
      ApmLogger.debug("Papm.Safe","parseLong input str: " + s);
    }
    return longValue;
  }

  /**
   * Any failure returns 0, including a radix outside 2..36.
   */
  public static long parseLongRadix(String s, int radix) {
    long longValue = 0;
    try {
      longValue = Long.parseLong(s, radix);
    } catch (Throwable e) {
        ApmLogger.debug("Papm.Safe","parseLong input str: " + s);
    }
    return longValue;
  }
}
