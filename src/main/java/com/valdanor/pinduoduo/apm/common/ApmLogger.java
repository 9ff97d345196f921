/*
 * Static front that forwards info, debug, warn and error calls, plain or formatted, to the single
 * IApmLogger installed through setLogger. Until a logger is set, or after null is set, every call
 * is silently dropped.
 */
package com.valdanor.pinduoduo.apm.common;

import com.valdanor.pinduoduo.apm.common.callback.IApmLogger;

public class ApmLogger {
  /**
   * Each method copies this into a local once, so the null check and the call use the same
   * reference.
   */
  private static IApmLogger logger;

  /**
   * Package-private; ApmContext.initCore installs the logger from the environment.
   */
  static void setLogger(IApmLogger newLogger) {
    logger = newLogger;
  }

  public static void info(String tag, String msg) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.info(tag, msg);
    }
  }

  public static void info(String tag, String msg, Throwable tr) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.info(tag, msg, tr);
    }
  }

  public static void debug(String tag, String msg) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.debug(tag, msg);
    }
  }

  public static void debug(String tag, String msg, Throwable tr) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.debug(tag, msg, tr);
    }
  }

  /**
   * Formatting is left to the installed logger; the arguments are passed on unchanged.
   */
  public static void infoFormatted(String tag, String msg, Object... args) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.infoFormatted(tag, msg, args);
    }
  }

  public static void warn(String tag, String msg) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.warn(tag, msg);
    }
  }

  public static void warn(String tag, String msg, Throwable tr) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.warn(tag, msg, tr);
    }
  }

  public static void error(String tag, String msg) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.error(tag, msg);
    }
  }

  public static void error(String tag, String msg, Throwable tr) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.error(tag, msg, tr);
    }
  }

  public static void debugFormatted(String tag, String msg, Object... args) {
    IApmLogger logger = ApmLogger.logger;
    if (logger != null) {
      logger.debugFormatted(tag, msg, args);
    }
  }
}
