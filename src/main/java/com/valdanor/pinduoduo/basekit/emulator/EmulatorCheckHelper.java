/*
 * Decides once per process whether the app runs on an emulator, and caches the answer. isEmulator
 * runs checkEmulator under the instance lock. Each property check returns a CheckResult whose
 * level is 0 for a missing property, 1 for a known emulator value and 2 otherwise. Any level 1
 * returns true at once. Missing properties and absent flash, camera or Bluetooth features add
 * suspicion points instead, and more than three points count as an emulator. An exception thrown
 * during the check is logged and cached as false.
 */
package com.valdanor.pinduoduo.basekit.emulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PddSystemProperties;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.basekit.common.SecureCmdConfig;
import com.valdanor.pinduoduo.secure_interface.SecureInterfaceHolder;
import com.valdanor.pinduoduo.exec.ProcessExecutor;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EmulatorCheckHelper {
  /**
   * Stays null until the first check finishes, then holds that answer for the life of the
   * instance.
   */
  private Boolean cachedResult;

  private EmulatorCheckHelper() {
    // prevent instantiation
  }

  /**
   * The instance is built when EmulatorInstanceHolder is first loaded, so class initialization
   * makes creation thread-safe without locking here.
   */
  public static EmulatorCheckHelper getInstance() {
    return EmulatorInstanceHolder.instance;
  }

  /**
   * Synchronized so that concurrent first callers wait for one check instead of each running the
   * property reads and shell command.
   */
  public synchronized boolean isEmulator(Context context) {
    if (cachedResult == null) {
      try {
        cachedResult = checkEmulator(context);
      } catch (Throwable t) {
        Logger2.logException("EmulatorCheckHelper", t);
        // A failed check is cached as false as well, so it is not retried on later calls.
        cachedResult = false;
      }
    }
    return NullUnboxGuard.unboxBoolean(cachedResult);
  }

  private boolean checkEmulator(Context context) {
    if (context == null) {
      Logger2.logMessage("EmulatorCheckHelper", "context is null");
      return false;
    }

    // Worked example: baseband missing (+2), no flash (+1) and no Bluetooth (+1) give 4, which is
    // above 3, so the result is true. Baseband missing plus no flash gives only 3, so the result
    // is false. Checks run in order, so a level-1 hardware value returns before any later check or
    // feature query runs.
    int suspicionPoint = 0;

    switch (checkHardware().level) {
      case 0: {
        suspicionPoint++;
        break;
      }
      case 1: {
        return true;
      }
    }

    switch (checkBuildFlavor().level) {
      case 0: {
        suspicionPoint++;
        break;
      }
      case 1: {
        return true;
      }
    }

    switch (checkModel().level) {
      case 0: {
        suspicionPoint++;
        break;
      }
      case 1: {
        return true;
      }
    }

    switch (checkManufacturer().level) {
      case 0: {
        suspicionPoint++;
        break;
      }
      case 1: {
        return true;
      }
    }

    switch (checkBoard().level) {
      case 0: {
        suspicionPoint++;
        break;
      }
      case 1: {
        return true;
      }
    }

    switch (checkPlatform().level) {
      case 0: {
        suspicionPoint++;
        break;
      }
      case 1: {
        return true;
      }
    }

    switch (checkBaseband().level) {
      case 0: {
        // A missing baseband weighs two points, against one for each other missing property.
        suspicionPoint += 2;
        break;
      }
      case 1: {
        return true;
      }
    }

    // Feature checks have no instant verdict; each missing feature only adds one point.
    if (!hasFlashFeature(context)) {
      suspicionPoint++;
    }

    if (!hasCameraFeature(context)) {
      suspicionPoint++;
    }

    if (!hasBluetoothFeature(context)) {
      suspicionPoint++;
    }

    switch (checkCgroup().level) {
      case 0: {
        suspicionPoint++;
        break;
      }
    }

    // At least four points are needed, so a single missing property or feature never flags a
    // device on its own.
    if (suspicionPoint > 3) {
      return true;
    }

    return false;
  }

  /**
   * Turns an empty property into null, so the checks treat an empty property as missing and score
   * level 0.
   */
  private String getSystemProperty(String key) {
    String ret = PddSystemProperties.get(key);
    if (TextUtils.isEmpty(ret)) {
      return null;
    }

    return ret;
  }
   /*hardware检测 通过读取ro.hardware的值来判断(默认初始值为0)
     *  1）level = 0：val 为 null
     *  2）level = 1: val 为黑名单成员
     *  3）level = 2：val 不包含任何特征值
     */
   private CheckResult checkHardware() {
    String hardware = getSystemProperty("ro.hardware");
    int level = 0;

    if (hardware == null) {
      return new CheckResult(level, null);
    }

    level = 2;
    String hardwareLowerCase = hardware.toLowerCase();
    // Matches the whole lowercased value, not a substring: VBOX86 gives level 1, but vbox86_p
    // stays at level 2.
    switch (hardwareLowerCase) {
      case "nox":
      case "cancro":
      case "intel":
      case "ttvm":
      case "android_x86":
      case "vbox86":
      case "vbox":
        level = 1;
        break;
    }

    return new CheckResult(level, hardware);
  }

   /*BuildFlavor检测 通过读取ro.build.flavor的值来判断(默认初始值为0)
     * 1）level = 0：val 为 null
     * 2）level = 1: val 包含 vbox 或者 sdk_gphone
     * 3）level = 2：val 不包含任何特征值
     */
  private CheckResult checkBuildFlavor() {
    String buildFlavor = getSystemProperty("ro.build.flavor");
    int level = 0;

    if (buildFlavor == null) {
      return new CheckResult(level, null);
    }

    level = 2;
    String buildFlavorLowerCase = buildFlavor.toLowerCase();
    // Substring match: a flavor such as sdk_gphone_x86-userdebug contains sdk_gphone and gives
    // level 1.
    if (buildFlavorLowerCase.contains("vbox")
        || buildFlavorLowerCase.contains("sdk_gphone")) {
      level = 1;
    }

    return new CheckResult(level, buildFlavor);
  }

   /**
   * Model检测 通过读取ro.product.model的值来判断(默认初始值为0)
   *  1）level = 0：val 为 null
   *  2）level = 1: val 特征值在 黑名单列表里面
   *  3）level = 2：val 不包含任何特征值
   */
  private CheckResult checkModel() {
    String model = getSystemProperty("ro.product.model");
    int level = 0;

    if (model == null) {
      return new CheckResult(level, null);
    }

    level = 2;
    String modelLowerCase = model.toLowerCase();
    if (modelLowerCase.contains("google_sdk")
        || modelLowerCase.contains("emulator")
        || modelLowerCase.contains("android sdk built for x86")) {
      level = 1;
    }

    return new CheckResult(level, model);
  }

   /**
   * Manufacturer检测 通过读取ro.product.manufacturer的值来判断(默认初始值为0)
   *  1）level = 0：val 为 null
   *  2）level = 1: val 包含 genymotion 或者 netease
   *  3）level = 2：val 不包含任何特征值
   */
  private CheckResult checkManufacturer() {
    String manufacturer = getSystemProperty("ro.product.manufacturer");
    int level = 0;

    if (manufacturer == null) {
      return new CheckResult(level, null);
    }

    level = 2;
    String manufacturerLowerCase = manufacturer.toLowerCase();
    if (manufacturerLowerCase.contains("genymotion")
        || manufacturerLowerCase.contains("netease")) {
      level = 1;
    }

    return new CheckResult(level, manufacturer);
  }

  /**
   * Board 检测 通过读取ro.product.board的值来判断(默认初始值为0)
   *  1）level = 0：val 为 null
   *  2）level = 1: val 包含 android 或者 goldfish
   *  3）level = 2：val 不包含任何特征值
   */
  private CheckResult checkBoard() {
    String board = getSystemProperty("ro.product.board");
    int level = 0;

    if (board == null) {
      return new CheckResult(level, null);
    }

    level = 2;
    String boardLowerCase = board.toLowerCase();
    if (boardLowerCase.contains("android")
        || boardLowerCase.contains("goldfish")) {
      level = 1;
    }

    return new CheckResult(level, board);
  }

   /**
   * Platform 检测 通过读取ro.board.platform的值来判断(默认初始值为0)
   *  1）level = 0：val 为 null
   *  2）level = 1: val 包含 android
   *  3）level = 2：val 不包含任何特征值
   */
  private CheckResult checkPlatform() {
    String platform = getSystemProperty("ro.board.platform");
    int level = 0;

    if (platform == null) {
      return new CheckResult(level, null);
    }

    level = 2;
    String platformLowerCase = platform.toLowerCase();
    if (platformLowerCase.contains("android")) {
      level = 1;
    }

    return new CheckResult(level, platform);
  }

  /**
   * Baseband 检测 通过获取该属性的值来判断(默认初始值为0)
   *  1）level = 0：val 为 null
   *  2）level = 1: val 包含 1.0.0.0
   *  3）level = 2：val 不包含 1.0.0.0
   */
  private CheckResult checkBaseband() {
    String baseband = getSystemProperty("gsm.version.baseband");
    int level = 0;

    if (baseband == null) {
      return new CheckResult(level, null);
    }

    level = 2;
    // Compared as is, without lowercasing, and as a substring of the whole baseband string.
    if (baseband.contains("1.0.0.0")) {
      level = 1;
    }

    return new CheckResult(level, baseband);
  }

  private boolean hasCameraFeature(Context context) {
    boolean cameraFlag = true;
    // FEATURE_CAMERA_ANY exists only from API 17, so older devices keep the flag true and get no
    // camera point.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
      cameraFlag = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
    return cameraFlag;
  }

  private boolean hasFlashFeature(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
  }

  private boolean hasBluetoothFeature(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
  }

  private CheckResult checkCgroup() {
    String cgroup;
    if (SecureCmdConfig.isSecureCmdEnabled()) {
      // With the secure-command switch on, the command text comes from SecureInterfaceHolder;
      // otherwise the process reads its own cgroup file with cat.
      String innerCmd = SecureInterfaceHolder.getInstance().getCommand(20);
      cgroup = execCommand(innerCmd);
    } else {
      cgroup = execCommand("cat /proc/self/cgroup");
    }
    return new CheckResult(2, cgroup);
  }

  /**
   * Runs the command and joins its standard output lines, each followed by a newline: output lines
   * a and b give "a\nb\n". On any failure the error is logged, and whatever was read so far is
   * returned, possibly an empty string.
   */
  private String execCommand(String command) {
    StringBuilder ret = new StringBuilder();

    InputStream in = null;
    BufferedReader reader = null;
    try {
      Process process = ProcessExecutor.execCommand(command, "EmulatorCheckHelper");
      in = process.getInputStream();
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      String line;
      while ((line = reader.readLine()) != null) {
        ret.append(line).append("\n");
      }
    } catch (Throwable t) {
      Logger2.logException("EmulatorCheckHelper#exec_cmd", t);
    } finally {
      // Both are closed in finally, even when the command failed before they were opened and they
      // are still null.
      closeQuietly(in);
      closeQuietly(reader);
    }

    return ret.toString();
  }

  /**
   * Catches every Throwable, including the NullPointerException from closing a null stream, so
   * cleanup never throws out of execCommand.
   */
  private static void closeQuietly(Closeable stream) {
    try {
      stream.close();
    } catch (Throwable ignore) {
      // ignore
    }
  }

  static class CheckResult {
    public CheckResult(int level, String val) {
      this.level = level;
      this.value = val;
    }

    public int level;
    public String value;
  }

  private static class EmulatorInstanceHolder {
    private static final EmulatorCheckHelper instance = new EmulatorCheckHelper();

    private EmulatorInstanceHolder() {
    }
  }
}
