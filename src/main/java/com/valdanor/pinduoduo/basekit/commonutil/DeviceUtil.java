/*
 * Gathers device, telephony, ROM and kernel descriptors, mostly from Build fields and system
 * properties, and also from system services and one shell command. Several getters cache results:
 * the ROM version and build id once non-empty, the phone type through DeviceConfig, and the
 * accessibility state for a configurable interval. Failures are mostly logged or swallowed and
 * turned into empty strings, zero or a default count. getSystemPropertiesValue is the shared
 * reflective property reader that the build-id lookup relies on.
 */
package com.valdanor.pinduoduo.basekit.commonutil;

import android.app.PddActivityThread;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PddSystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.basekit.common.SecureCmdConfig;
import com.valdanor.pinduoduo.basekit.config.DeviceConfig;
import com.valdanor.pinduoduo.basekit.emulator.EmulatorCheckHelper;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.uuid.UuidMigrationTask;
import com.valdanor.pinduoduo.exec.ProcessExecutor;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.secure_interface.SecureInterfaceHolder;
import com.valdanor.pinduoduo.telephony.TelephonyInfoApiAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    public static String getOsInfo() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneModelWithManufacturer() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getVendor() {
        return Build.BRAND;
    }

    public static String getPhoneInfo() {
        // No space goes between "Android" and the release, so release 13 gives
        // "brand-model-Android13".
        return getVendor() + "-" + getPhoneModel() + "-" + getSystemName();
    }

    public static String getSystemName() {
        return "Android" + getOsInfo();
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Both catch branches log only the message and return null, the same result as a null
            // context.
            return (TelephonyManager) SensitiveApiGuard.getSystemService(context, "phone");
        } catch (SecurityException e) {
            Logger2.logError(TAG, e.getMessage());
        } catch (Exception e) {
            Logger2.logError(TAG, e.getMessage());
        }
        return null;
    }

    public static int getPhoneCount(Context context) {
        int phoneCount;
        // This default is returned unchanged when there is no TelephonyManager, when the lookup
        // throws, or on versions below Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0及以上默认按双卡处理
            phoneCount = 2;
        } else {
            phoneCount = 1;
        }
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager == null) {
            return phoneCount;
        }
        try {
            // From M on, the API value is returned directly. Between Lollipop and M, it is fetched
            // by reflection, and a result that is not an integer parses to 0 through NumberParser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 6.0以上，返回卡槽的数量
                return telephonyManager.getPhoneCount();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 5.0-6.0隐藏了getPhoneCount接口
                Method getPhoneCountM = telephonyManager.getClass().getMethod("getPhoneCount");
                Object getPhoneCount = getPhoneCountM.invoke(telephonyManager);
                if (getPhoneCount != null) {
                    phoneCount = NumberParser.toInt(getPhoneCount.toString());
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e);
        }
        return phoneCount;
    }

    public static int getStreamVolume(Context context, int type) {
        try {
            // Any Throwable, or a missing service, gives 0, which cannot be told apart from a
            // muted stream.
            AudioManager media = (AudioManager) SensitiveApiGuard.getSystemService(context, "audio");
            if (media == null) {
                return 0;
            }
            return media.getStreamVolume(type);
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getPhoneType(Context context) {
        String res = "";
        try {
            // A non-empty stored value is returned at once, so telephony is queried only until a
            // label has been saved.
            res = DeviceConfig.getInstance().getPhoneType();
            if (TextUtils.isEmpty(res)) {
                TelephonyManager tm = (TelephonyManager) SensitiveApiGuard.getSystemService(context, "phone");
                int phoneType = tm != null ? SensitiveApiGuard.getPhoneType(tm) : TelephonyManager.PHONE_TYPE_NONE;
                switch (phoneType) {
                    // default sits beside PHONE_TYPE_NONE, so unlisted types such as
                    // PHONE_TYPE_SIP also become "UNKNOWN".
                    default:
                    case TelephonyManager.PHONE_TYPE_NONE:
                        res = "UNKNOWN";
                        break;
                    case TelephonyManager.PHONE_TYPE_GSM:
                        res = "GSM";
                        break;
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        res = "CDMA";
                        break;
                }
                // The label is saved only after one is chosen. A SecurityException skips saving
                // and returns the empty stored value, so the next call tries again.
                DeviceConfig.getInstance().setPhoneType(res);
            }
        } catch (SecurityException e) {
            Logger2.logException(TAG, e);
        }
        return res;
    }

    public static String getUUID(Context context) {
        // The context is not used; the value comes from UuidMigrationTask.
        return UuidMigrationTask.getInstance().getUuid();
    }

    @Deprecated
    public static String getNetworkOperator(Context context) {
        // Returns TelephonyInfoApiAdapter.getSimSerialNumber, passing this class's fully qualified
        // name as the second argument.
        return TelephonyInfoApiAdapter.getSimSerialNumber(context, "com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil");
    }

    public static String getSystemPropertiesValue(String property) {
        String propertyValue = "";
        try {
            // SystemProperties.get(String) is invoked by reflection, and the Class object works as
            // the receiver because the method is static. Any reflection or invoke failure leaves
            // "".
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getDeclaredMethod("get", String.class);
            propertyValue = (String) method.invoke(systemProperties, property);
            return propertyValue;
        } catch (Exception e) {
        }
        return propertyValue;
    }


    private static String romVersion = null;

    public static String getRomVersion() {
        // Only a non-empty value is cached. Empty or failed lookups are retried on each call and
        // returned as "", not null.
        if (!TextUtils.isEmpty(romVersion)) {
            return romVersion;
        }
        try {
            romVersion = DeviceInfo2.getOsVersion();
        } catch (Exception e) {
            Logger2.logError(TAG, e.getMessage());
        }
        if (TextUtils.isEmpty(romVersion)) {
            return "";
        }
        return romVersion;
    }

    public static String getHwMagicUiVersion() {
        if (!RomOsUtil.isHuawei()) {
            return "";
        }
        return PddSystemProperties.get("ro.build.version.magic", "");
    }

    private static String romBuildId = null;

    public static String getRomBuildId() {
        // The same non-empty cache rule applies. The first ROM check that matches picks the
        // property, and later checks are not tried.
        if (!TextUtils.isEmpty(romBuildId)) {
            return romBuildId;
        }
        if (RomOsUtil.isMiui()) {
            romBuildId = getSystemPropertiesValue("ro.build.version.incremental");
        } else if (RomOsUtil.isOppo()) {
            // For this ROM family, three keys are tried in order, and the first non-empty value
            // wins.
            romBuildId = getSystemPropertiesValue("sys.build.display.full_id");
            if (TextUtils.isEmpty(romBuildId)) {
                romBuildId = getSystemPropertiesValue("ro.build.display.full_id");
            }
            if (TextUtils.isEmpty(romBuildId)) {
                romBuildId = getSystemPropertiesValue("ro.build.display.id");
            }
        } else if (RomOsUtil.isVivo()) {
            romBuildId = getSystemPropertiesValue("ro.vivo.product.version");
        } else if (RomOsUtil.isHuawei()) {
            romBuildId = getSystemPropertiesValue("ro.build.display.id");
        } else if (RomOsUtil.isMeizu()) {
            romBuildId = getSystemPropertiesValue("ro.build.display.id");
        } else if (TextUtils.equals(android.os.Build.MANUFACTURER, "OnePlus")) {
            romBuildId = getSystemPropertiesValue("ro.rom.version");
        } else if (RomOsUtil.isSamsung()) {
            romBuildId = getSystemPropertiesValue("ro.build.display.id");
        } else {
            romBuildId = getSystemPropertiesValue("ro.build.display.id");
        }
        return romBuildId;
    }

    public static String getKernelInfo() {
        String kernelInfo = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // On O and later, the command is either the one SecureInterfaceHolder returns for
                // id 19, when secure commands are on, or "uname -a".
                String command = SecureCmdConfig.isSecureCmdEnabled() ? SecureInterfaceHolder.getInstance().getCommand(19) : "uname -a";
                Process process = ProcessExecutor.execCommand(command, "com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil");
                InputStream inputStream = null;
                // waitFor with a timeout exists from API 26 on. If the process has not exited
                // within one second, its output is never read and the result stays "".
                if (process != null && process.waitFor(1L, TimeUnit.SECONDS)) {
                    inputStream = process.getInputStream();
                }
                if (inputStream != null) {
                    BufferedReader inputBufferReader = new BufferedReader(new InputStreamReader(inputStream), 100);
                    // Only the first output line is kept; the reader uses a 100-char buffer.
                    String buff = inputBufferReader.readLine();
                    if (!TextUtils.isEmpty(buff)) {
                        kernelInfo = buff;
                    }
                    inputBufferReader.close();
                }
            } catch (Exception e) {
                Logger2.logException(TAG, e);
            }
        } else {
            try {
                // Below O, the first line of /proc/version is used. An IOException is logged and
                // leaves "".
                FileReader file = new FileReader("/proc/version");
                BufferedReader inputBufferReader = new BufferedReader(file);
                String buff = inputBufferReader.readLine();
                if (!TextUtils.isEmpty(buff)) {
                    kernelInfo = buff;
                }
                inputBufferReader.close();
            } catch (IOException e) {
                Logger2.logException(TAG, e);
            }
        }

        return kernelInfo;
    }

    public static String getRomDetailVersion() {
        String detailVersion = "";
        // These checks do not exclude each other, so a later match overwrites an earlier one, and
        // the manufacturer check at the end takes precedence.
        if (RomOsUtil.isMiui()) {// MIUI版本具体
            detailVersion = Build.VERSION.INCREMENTAL;
        }
        if (RomOsUtil.isVivo()) {// vivo
            detailVersion = PddSystemProperties.get("ro.vivo.os.build.display.id");
        }
        if (RomOsUtil.isSamsung()) {
            // S: 100000 -> One UI 1.0
            String sepDisplayId = PddSystemProperties.get("ro.build.version.sep");
            if (!TextUtils.isEmpty(sepDisplayId)) {
                long sepVersionCode = NumberParser.toLong(sepDisplayId);
                if (sepVersionCode > 0) {
                    // Example: the property 120500 becomes 30500, which gives "3.5" after the
                    // prefix. A non-numeric property parses to 0 and is skipped.
                    long sepValue = sepVersionCode - 90000;
                    detailVersion = "One UI " + sepValue / 10000 + "." + sepValue % 10000 / 100;
                }
            }
        }
        String manufacture = RomOsUtil.getManufacturer();
        if ("ONEPLUS".equals(manufacture)) {
            detailVersion = PddSystemProperties.get("ro.rom.version");
        }
        if (!TextUtils.isEmpty(detailVersion)) {
            return detailVersion;
        }
        // When no ROM-specific value was found, RomOsUtil.getRomVersion supplies the result.
        return RomOsUtil.getRomVersion();
    }

    public static String getSecurePatchVersion() {
        return DeviceInfo2.getSecurityPatch();
    }

    private static long sLastAccessibilityUpdateTime = 0;

    /**
     * The refresh interval in milliseconds. It starts at 1000 and is reloaded from config on each
     * refresh, taking effect from the next call.
     */
    private static long sAccessibilityCacheGap = 1000;

    private static boolean sEnableAccessibilityCache = false;

    public static boolean enableAccessibility() {
        // lastUpdate starts at 0, so the first call always refreshes. A non-numeric config value
        // makes the gap 0, which means nearly every call refreshes.
        long now = System.currentTimeMillis();
        long delta = now - sLastAccessibilityUpdateTime;
        if (delta > sAccessibilityCacheGap) {
            sAccessibilityCacheGap = NumberParser.toLong(ConfigServiceProxy.getInstance().getConfiguration(
                    "base.enable_accessibility_gap",
                    "1000"));
            sEnableAccessibilityCache = enableAccessibilityInternal();
            sLastAccessibilityUpdateTime = now;
        }
        return sEnableAccessibilityCache;
    }

    private static boolean enableAccessibilityInternal() {
        AccessibilityManager manager = (AccessibilityManager) SensitiveApiGuard.getSystemService(NewBaseApplication.getContext(), "accessibility");
        // Returns true only when accessibility is enabled and touch exploration is also on; other
        // enabled services alone give false.
        if (manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPddAppClone() {
        // Returns true when the data directory matches neither of the two fixed paths, for example
        // a directory under /data/user/10/.
        String applicationInfoString = PddActivityThread.getApplication().getApplicationInfo().dataDir;
        return !TextUtils.equals(applicationInfoString, "/data/user/0/com.valdanor.pinduoduo") &&
                !TextUtils.equals(applicationInfoString, "/data/data/com.valdanor.pinduoduo");
    }

    public static boolean isEmulator(Context context) {
        return EmulatorCheckHelper.getInstance().isEmulator(context);
    }
}
