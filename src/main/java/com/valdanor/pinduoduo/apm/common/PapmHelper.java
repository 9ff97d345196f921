package com.valdanor.pinduoduo.apm.common;

import com.valdanor.core.config.ConfigServiceProxy;

/**
 * Reads a remote configuration value, falling back to the default on error.
 */
public class PapmHelper {

  /**
   * Any Throwable from the config service is logged, and def is returned instead.
   */
  public static String getConfiguration(String key, String def) {
    try {
      return ConfigServiceProxy.getInstance().getConfiguration(key, def);
    } catch (Throwable e) {
      ApmLogger.error("Papm.PapmHelper","getConfiguration error:", e);
    }
    return def;
  }
}
