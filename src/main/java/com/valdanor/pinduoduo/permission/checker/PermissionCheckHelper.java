/*
 * Answers whether the app holds standard runtime permissions and ROM-specific special permissions.
 * Standard permissions go through needRequestPermission. On API 23 and later it asks the system
 * for each name; below 23 it probes camera and microphone by actually opening them. Special
 * permissions such as overlay, auto-start or lock-screen display go to a single
 * IPermissionChecker, chosen by ROM on first use and cached in a static field. Its int statuses
 * count as granted only when they equal 1. Every method is static, and many return false on a null
 * Activity or Context.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.startup.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.checker.rom.AndroidQPermissionChecker;
import com.valdanor.pinduoduo.permission.checker.rom.BasicPermissionChecker;
import com.valdanor.pinduoduo.permission.checker.rom.FuntouchPermissionChecker;
import com.valdanor.pinduoduo.permission.checker.rom.LegacyPermissionChecker;
import com.valdanor.pinduoduo.permission.checker.rom.MiuiPermissionChecker;
import com.valdanor.pinduoduo.permission.compat.PermissionAbUtil;

import java.util.Collections;
import java.util.Map;

public class PermissionCheckHelper {

    /**
     * Built lazily by getPermissionChecker, then reused by every delegating method; volatile so a
     * checker written by one thread is seen by others without a lock.
     */
    private static volatile IPermissionChecker instance;

    /**
     * 判断是否有相机权限，有的话返回true，没有返回false
     */
    @Deprecated
    public static boolean hasCameraPermission() {
        // Probes by opening the default camera: if access is refused or the camera is held
        // elsewhere, open throws a RuntimeException and the answer is false. On a device with no
        // back-facing camera, open returns null, and the NullPointerException from release lands
        // in the same catch. The camera is released at once so that later users can open it.
        try {
            Camera mCamera = Camera.open();
            mCamera.release();
            Logger.info("PermissionCheckHelper", "hasCameraPermission.open camera success");
            return true;
        } catch (RuntimeException e) {
            Logger.info("PermissionCheckHelper", "hasCameraPermission.open camera false");
            return false;
        }
    }

    /**
     * 判断是否有录音权限，尝试录音并读取数据，判断录音数据是否为空
     */
    @Deprecated
    public static boolean hasAudioPermission() {
        // Probes at 44.1 kHz, mono, 16-bit PCM; bufLen is the smallest buffer the device accepts
        // for that format and is also the size of the single read below.
        final int RECORD_FREQ = 44100;
        int bufLen = AudioRecord.getMinBufferSize(RECORD_FREQ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            // The inner try turns only a SecurityException from the constructor into false; any
            // other failure, such as an invalid buffer size, falls to the outer catch.
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufLen);
            } catch (SecurityException e) {
                Logger.info("PermissionCheckHelper", "Audio Permission: failed to create audio record");
                return false;
            }

            SensitiveApiGuard.startRecording(record);
            // Starting without an exception is not enough: the recorder must actually report the
            // recording state before data is read.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Logger.info("PermissionCheckHelper", "Audio Permission: record state not correct");
                return false;
            }

            byte[] buffer = new byte[bufLen];
            int readLen = record.read(buffer, 0, buffer.length);
            // Zero bytes or a negative error code both mean no audio could be captured, so the
            // permission is treated as missing.
            if (readLen <= 0) {
                Logger.info("PermissionCheckHelper", "Audio Permission: cannot read audio data");
                return false;
            }
            Logger.info("PermissionCheckHelper", "Audio Permission: audio permission ok");
        } catch (Exception e) {
            Logger.info("PermissionCheckHelper", e);
            return false;
        } finally {
            // Runs on every return path once the recorder exists, including the early false
            // returns, so the microphone is released in each case.
            if (record != null) {
                Logger.info("PermissionCheckHelper", "Audio Permission: release audio record");
                SensitiveApiGuard.releaseRecord(record);
            }
        }
        return true;
    }

    public static boolean hasStoragePermission(Activity activity) {
        if (activity == null) {
            return false;
        }

        // Both the build's compile SDK and the device must be at API 33 or later. When the storage
        // adapter switch is on, the method reports true without asking the system; otherwise every
        // branch falls back to checking WRITE_EXTERNAL_STORAGE.
        if (AppBuildConfig.compileSdk >= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //已经使用最新版，且打开adapter开关
            if (PermissionAbUtil.isStorageAdapterEnabled()) {
                return true;
            }
            //没有打开adapter开关
            return !needRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        //没使用最新compile api
        return !needRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Context twin of the Activity overload with the same API 33 rule; it goes straight to the
     * Context form of needRequestPermission.
     */
    public static boolean hasStoragePermission(Context context) {
        if (context == null) {
            return false;
        }

        if (AppBuildConfig.compileSdk >= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //已经使用最新版，且打开adapter开关
            if (PermissionAbUtil.isStorageAdapterEnabled()) {
                return true;
            }
            //没有打开adapter开关
            return !needRequestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        //没使用最新compile api
        return !needRequestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasLocationPermission(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Both fine and coarse location must be granted. needRequestPermission stops at the first
        // denied name, so with fine granted and coarse denied it returns true, and this method
        // returns false.
        return !needRequestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isNotificationEnabled(Context context) {
        // Fallback used only if areNotificationsEnabled throws: true below API 33, where posting
        // notifications needs no runtime grant, and false from API 33 on.
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            result = notificationManagerCompat.areNotificationsEnabled();
        } catch (Throwable throwable) {
            Logger.info("PermissionCheckHelper", throwable);
        }
        return result;
    }

    public static boolean hasPhoneStatePermission(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Granted only when READ_PHONE_STATE passes needRequestPermission; a null Activity counts
        // as not granted.
        return !needRequestPermission(activity, Manifest.permission.READ_PHONE_STATE);
    }


    public static boolean isBackgroundRunAllowed(Context context) {
        if (context == null) {
            return false;
        }
        // Reads the background-popup status from the ROM checker; only a status of 1 counts as
        // allowed, and any other value gives false.
        return getPermissionChecker().getBackgroundPopup(context) == 1;
    }

    public static boolean isLockScreenAllowed(Context context) {
        if (context == null) {
            return false;
        }
        // Lock-screen display status from the same checker; any value other than 1 yields false.
        return getPermissionChecker().getLockScreenDisplay(context) == 1;
    }

    /**
     * Returns true as soon as one name is not granted, and false when all pass. A null or empty
     * array and a null Activity therefore both mean nothing to request.
     */
    public static boolean needRequestPermission(Activity activity, String... permissions) {
        if (permissions == null || permissions.length == 0) {
            Logger.warn("PermissionCheckHelper", "needRequestPermission permissions is empty");
            return false;
        }
        if (activity == null) {
            Logger.warn("PermissionCheckHelper", "needRequestPermission activity is null");
            return false;
        }
        // When this AB switch is on, the check moves to the application context and the Context
        // overload. Unlike the loop below, that overload does not skip empty names.
        if (StartupAbHelper.getAbWithMmkv("ab_permission_using_context", false, true)) {
            return needRequestPermission(activity.getApplicationContext(), permissions);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // Empty names are skipped rather than passed to the system check.
                if (!TextUtils.isEmpty(permission)) {
                    // The loop stops at the first name that is not granted, so the array order
                    // decides which denied name is logged.
                    int value = SafeSystemCalls.safeCheckSelfPermission(activity, permission);
                    if (value != PackageManager.PERMISSION_GRANTED) {
                        Logger.info("PermissionCheckHelper", permission + ": denied, need to request");
                        return true;
                    }
                }

            }
        } else { //低于6.0版本处理方式
            // Below API 23, only CAMERA and RECORD_AUDIO are probed by real use. Storage and any
            // other permission are skipped, so later entries in the array are still
            // checked.
            for (String permission : permissions) {
                switch (permission) {
                    case Manifest.permission.CAMERA: {
                        if (!hasCameraPermission()) {
                            return true;
                        }
                        break;
                    }
                    case Manifest.permission.RECORD_AUDIO: {
                        if (!hasAudioPermission()) {
                            return true;
                        }
                        break;
                    }
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                        break;
                    }
                    default: {
                        // Logged once for each unrecognised name, while the loop goes on to check
                        // later entries.
                        Logger.info("PermissionCheckHelper", "permissions all granted, do not need to request");
                        break;
                    }
                }
            }
        }
        // Reached when no name was denied, including when every name was skipped.
        Logger.info("PermissionCheckHelper", "permissions all granted, do not need to request");
        return false;
    }

    /**
     * Same contract as the Activity overload, but on API 23 and later every name, empty ones
     * included, goes to the system check, and there is no AB switch.
     */
    public static boolean needRequestPermission(Context context, String... permissions) {
        if (permissions == null || permissions.length == 0) {
            Logger.warn("PermissionCheckHelper", "needRequestPermission permissions is empty");
            return false;
        }
        if (context == null) {
            Logger.warn("PermissionCheckHelper", "needRequestPermission context is null");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int value = SafeSystemCalls.safeCheckSelfPermission(context, permission);
                if (value != PackageManager.PERMISSION_GRANTED) {
                    Logger.info("PermissionCheckHelper", permission + ": denied, need to request");
                    return true;
                }
            }
        } else { //低于6.0版本处理方式
            // Same pre-23 rule as the Activity overload: entries that are neither camera
            // nor audio are skipped.
            for (String permission : permissions) {
                switch (permission) {
                    case Manifest.permission.CAMERA: {
                        if (!hasCameraPermission()) {
                            return true;
                        }
                        break;
                    }
                    case Manifest.permission.RECORD_AUDIO: {
                        if (!hasAudioPermission()) {
                            return true;
                        }
                        break;
                    }
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                        break;
                    }
                    default: {
                        Logger.info("PermissionCheckHelper", "permissions all granted, do not need to request");
                        break;
                    }
                }
            }
        }
        Logger.info("PermissionCheckHelper", "permissions all granted, do not need to request");
        return false;
    }

    @IPermissionChecker.Permission
    public static Map<String, Integer> getAllPermissionStatus(Context context) {
        // Delegates to the ROM-chosen checker; an empty immutable map is returned when no checker
        // is available.
        IPermissionChecker permissionChecker = getPermissionChecker();
        if (permissionChecker == null) {
            return Collections.emptyMap();
        }
        return permissionChecker.getAllPermissionStatus(context);
    }

    @IPermissionChecker.Permission
    public static Map<String, Integer> getPermissionStatus(Context context, String accurate) {
        // Same delegation as getAllPermissionStatus, narrowed by the accurate argument, which is
        // interpreted only by the checker.
        IPermissionChecker permissionChecker = getPermissionChecker();
        if (permissionChecker == null) {
            return Collections.emptyMap();
        }
        return permissionChecker.getPermissionStatus(context, accurate);
    }

    /**
     * Maps nine fixed keys to checker getters and counts a key as held only when its getter
     * returns 1. An empty, null or unrecognised key returns false; for example, "OVERLAY" with
     * getOverlay returning 0 gives false.
     */
    public static boolean hasSpecialPermission(Context context, @IPermissionChecker.Permission String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        IPermissionChecker permissionChecker = getPermissionChecker();
        if (permissionChecker == null) {
            return false;
        }
        // Keys are matched case-sensitively by String equals; getLocationService,
        // getBackgroundPopup and getLockScreenDisplay have no key here.
        switch (permission) {
            case "AUTO_STARTUP":
                return permissionChecker.getAutoStartup(context) == 1;
            case "BRING_UP_OTHER_APP":
                return permissionChecker.getBringUpOtherApp(context) == 1;
            case "COARSE_LOCATION":
                return permissionChecker.getCoarseLocation(context) == 1;
            case "FINE_LOCATION":
                return permissionChecker.getFineLocation(context) == 1;
            case "NOTIFICATION":
                return permissionChecker.getNotification(context) == 1;
            case "OVERLAY":
                return permissionChecker.getOverlay(context) == 1;
            case "RUN_BACKGROUND":
                return permissionChecker.getRunBackground(context) == 1;
            case "BACKGROUND_START_ACTIVITY":
                return permissionChecker.getBackgroundStartActivity(context) == 1;
            case "SHOW_WHEN_LOCKED":
                return permissionChecker.getShowWhenLocked(context) == 1;
        }
        return false;
    }

    /**
     * Picks one checker for the process on first use. The ROM tests run in this order and the
     * first match wins, so a device that satisfies two predicates gets the earlier checker.
     */
    private static IPermissionChecker getPermissionChecker() {
        if (null == instance) {
            try {
                Logger.info("PermissionCheckHelper", "getPermissionChecker: init instance.");
                if (RomOsUtil.isEmui()) {
                    instance = new LegacyPermissionChecker();
                } else if (RomOsUtil.isOppo()) {
                    instance = new AndroidQPermissionChecker();
                } else if (RomOsUtil.isVivo()) {
                    instance = new FuntouchPermissionChecker();
                } else if (RomOsUtil.isMiui()) {
                    instance = new MiuiPermissionChecker();
                } else if (RomOsUtil.isFlyme()) {
                    // Flyme, Samsung and every unmatched device share the basic checker.
                    instance = new BasicPermissionChecker();
                } else if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                    instance = new BasicPermissionChecker();
                } else {
                    instance = new BasicPermissionChecker();
                }
            } catch (Exception ex) {
                Logger.error("PermissionCheckHelper", "getPermissionChecker: " + SafeCollections.getMessage(ex), ex);
                throw ex;
            }
        }
        return instance;
    }

}
