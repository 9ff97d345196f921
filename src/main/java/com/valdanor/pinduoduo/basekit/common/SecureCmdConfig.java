/*
 * Reads the startup A/B switch for secure commands once, defaulting to false, and serves that
 * cached value on every later call.
 */
package com.valdanor.pinduoduo.basekit.common;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.startup.StartupAbHelper;

public class SecureCmdConfig {
  private static Boolean cachedEnabled;

  public static boolean isSecureCmdEnabled() {
    if (cachedEnabled == null) {
      cachedEnabled = StartupAbHelper.getAb("ab_secure_cmd_so_6810", false);
    }
    return NullUnboxGuard.unboxBoolean(SecureCmdConfig.cachedEnabled);
  }
}
