/*
 * Process facts that depend on the Android version: the process start time and whether the process
 * runs as 64-bit.
 */
package com.valdanor.pinduoduo.apm.common;

import android.os.Build;
import android.os.Process;

import java.lang.reflect.Method;

public class SystemUtils {

  /**
   * From API 24 the system start time wins; older devices fall back to the caller's value, which
   * ApmContext passes as its recorded start.
   */
  public static long getProcessStartElapsedRealtime(long processStartTime) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return Process.getStartElapsedRealtime();
    }
    return processStartTime;
  }

  public static boolean is64Bit() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Process.is64Bit();
    }
    // API 21 and 22 use reflection into VMRuntime; any failure or a non-Boolean result gives
    // false, as do versions below 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        Class<?> runtimeClazz = Class.forName("dalvik.system.VMRuntime");
        Method getMethod = runtimeClazz.getMethod("getRuntime");
        Object runtime = getMethod.invoke(null);
        Method is64BitMethod = runtimeClazz.getMethod("is64Bit");
        Object is64BitObj = is64BitMethod.invoke(runtime);
        if (is64BitObj instanceof Boolean) {
          return ((Boolean) is64BitObj).booleanValue();
        }
      } catch (Exception ignore) {
      }
    }
    return false;
  }
}
