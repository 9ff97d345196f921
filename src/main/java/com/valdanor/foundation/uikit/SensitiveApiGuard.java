/*
 * Gates calls to privacy-sensitive Android and Java APIs behind
 * KvStore.instance.isNotFirstLaunch(), which most methods read afresh on every call. When it
 * returns false, the method logs the caller's stack trace through reportSensitiveCall and returns
 * a harmless default such as "", 0, false, null, an empty collection or an empty File; void
 * methods simply skip the system call. When it returns true, the call goes straight to the
 * platform. Android ID reads are memoized in the in-memory cache map and MAC address reads in
 * KvStore, so repeat calls skip the system. A few helpers follow other rules: deleteFile can
 * bypass the check for internal files, exitProcess always exits, the startActivity helpers add
 * FLAG_ACTIVITY_NEW_TASK for non-Activity contexts, and the try-wrapped getters at the end also
 * turn exceptions into a report plus the default.
 */
package com.valdanor.foundation.uikit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.Ringtone;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.utils.storage.InternalStorageUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps sensitive system API calls; when the check fails, the call stack is logged
 * and a default value is returned instead of calling the system.
 */
public class SensitiveApiGuard {
    /**
     * Process-wide memo behind getOrCacheObject; only the Android ID is stored here, under the key
     * "getSystemAndroidId". Entries are never removed, so once a non-null value is stored, every
     * later ANDROID_ID read in getSecureSetting returns it without touching Settings again.
     */
    private static ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    /**
     * Callers pass Log.getStackTraceString(new Throwable()), so each entry logged under the
     * SENSITIVE_API tag carries the full call chain that reached the guarded API, and the calling
     * code can be found from the log alone.
     */
    private static void reportSensitiveCall(String content) {
        Logger2.info("SENSITIVE_API", content);
    }

    /**
     * When the check fails, every name returns "", including ANDROID_ID, and the cache is neither
     * read nor filled. When it passes, ANDROID_ID goes through the memo and any other name is read
     * from Settings.Secure on each call.
     */
    public static String getSecureSetting(ContentResolver cr, String name) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        if (SafeCollections.safeEquals(Settings.Secure.ANDROID_ID, name)) {
            return (String) getOrCacheObject("getSystemAndroidId", new ObjectSupplier() {
                @Override
                public Object get() {
                    String str = Settings.Secure.getString(cr, name);
                    // A null or empty first read triggers exactly one more read; whatever the
                    // second read gives is handed to getOrCacheObject, which stores it only if it
                    // is non-null.
                    if(TextUtils.isEmpty(str)){
                       str = Settings.Secure.getString(cr, name);
                    }
                    return str;
                }
            });
        }
        // Names other than ANDROID_ID are not memoized, so a changed Secure setting is seen on the
        // next call.
        return Settings.Secure.getString(cr, name);
    }

    /**
     * Same check and "" default as getSecureSetting; names other than ANDROID_ID are read from
     * Settings.System on every call.
     */
    public static String getSystemSetting(ContentResolver cr, String name) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        if (SafeCollections.safeEquals(Settings.System.ANDROID_ID, name)) {
            // Android ID requested through System settings goes to the Secure read, so both paths
            // share one cached value. getSecureSetting repeats the isNotFirstLaunch check and reports on
            // its own.
            return getSecureSetting(cr, name);
        }
        return Settings.System.getString(cr, name);
    }

    public static String getEmptyValue() {
        // Always returns "". Only the report depends on isNotFirstLaunch.
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
        return "";
    }

    /**
     * Returns "" while the check fails, so callers cannot tell a blocked read from an operator
     * that reports an empty name.
     */
    public static String getNetworkOperatorName(TelephonyManager telephonyManager) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Behaves exactly like getNetworkOperatorName: the same check, the same default and the same
     * platform call.
     */
    public static String getNetworkOperatorNameSafe(TelephonyManager telephonyManager) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return telephonyManager.getNetworkOperatorName();
    }


    public static String getMacAddress(WifiInfo info) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        // The isNotFirstLaunch check runs before the KvStore lookup, so a stored MAC is not returned while
        // the check fails. Once this key is stored, later calls return the stored value and
        // WifiInfo is not queried again.
        return getOrCacheString("getMacAddress", new StringSupplier() {
            @Override
            public String get() {
                return info.getMacAddress();
            }
        });
    }

    /**
     * The 0 default here, in getNetworkId and in getRssi is an ordinary int, so a blocked read can
     * look like a real platform result of 0.
     */
    public static int getIpAddress(WifiInfo info) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return info.getIpAddress();
    }

    public static int getNetworkId(WifiInfo info) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return info.getNetworkId();
    }

    public static int getRssi(WifiInfo info) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return info.getRssi();
    }

    /**
     * Blocked BSSID and SSID reads return "" rather than null, so callers that only null-check go
     * on to use the empty string.
     */
    public static String getBssid(WifiInfo info) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return info.getBSSID();
    }

    public static String getSsid(WifiInfo info) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return info.getSSID();
    }

    /**
     * Blocked reads return a fresh, empty, mutable ArrayList, so callers can iterate or add
     * without a null check; on the passing path the list comes from WifiManager as given.
     */
    public static List<WifiConfiguration> getConfiguredNetworks(WifiManager manager) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
        return manager.getConfiguredNetworks();
    }


    /**
     * The blocked default is a newly constructed ServiceState holding the class's default fields,
     * not the device's real state.
     */
    public static ServiceState getServiceState(TelephonyManager telephonyManager) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ServiceState();
        }
        return telephonyManager.getServiceState();
    }

    /**
     * Same empty-list default as getConfiguredNetworks; WifiManager is never asked for scan
     * results while the check fails.
     */
    public static List<ScanResult> getScanResults(WifiManager mWifiManager) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
        return mWifiManager.getScanResults();
    }

    /**
     * Unlike most guards here, the blocked default is null, so callers must null-check before
     * reading from the returned WifiInfo.
     */
    public static WifiInfo getConnectionInfo(WifiManager mWifiManager) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return null;
        }
        return mWifiManager.getConnectionInfo();
    }

    /**
     * When the check fails, the listener is never registered and the caller is not told, so its
     * callbacks simply never arrive.
     */
    public static void listenPhoneState(TelephonyManager mTelephonyManager, PhoneStateListener phoneStateListener, int events) {
        if (KvStore.instance.isNotFirstLaunch()) {
            mTelephonyManager.listen(phoneStateListener, events);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static List<CellInfo> getAllCellInfo(TelephonyManager telephonyManager) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
        return telephonyManager.getAllCellInfo();
    }


    /**
     * The blocked default is a new Location whose provider is the given name and whose other
     * fields keep their defaults, such as latitude and longitude 0.0, so by its contents it looks
     * like a real fix at 0,0.
     */
    public static Location getLastKnownLocation(LocationManager locationManager, String name) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new Location(name);
        }
        return locationManager.getLastKnownLocation(name);
    }


    /**
     * A blocked call leaves the clipboard unchanged.
     */
    public static void setPrimaryClip(ClipboardManager manager, ClipData clipData) {
        if (KvStore.instance.isNotFirstLaunch()) {
            manager.setPrimaryClip(clipData);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }


    /**
     * false on a blocked call matches the value the platform returns for a failed registration, so
     * the caller's existing failure branch handles both.
     */
    public static boolean registerSensorListener(SensorManager manager, SensorEventListener listener, Sensor sensor, int samplingPeriodUs) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        } else {
            return manager.registerListener(listener, sensor, samplingPeriodUs);
        }
    }

    /**
     * Here and in the other alarm helpers, a blocked call schedules nothing, so the PendingIntent
     * never fires from this request; with no return value, the caller cannot detect this.
     */
    public static void setExactAlarm(AlarmManager manager, int type, long triggerAtMillis, PendingIntent operation) {
        if (KvStore.instance.isNotFirstLaunch()) {
            manager.setExact(type, triggerAtMillis, operation);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void setExactAllowWhileIdle(AlarmManager manager, int type, long triggerAtMillis, PendingIntent operation) {
        if (KvStore.instance.isNotFirstLaunch()) {
            manager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }

    }

    public static void setAllowWhileIdle(AlarmManager manager, int type, long triggerAtMillis, PendingIntent operation) {
        if (KvStore.instance.isNotFirstLaunch()) {
            manager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * The same rule applies here: the AlarmClockInfo is dropped while the check fails.
     */
    public static void setAlarmClock(AlarmManager manager, AlarmManager.AlarmClockInfo info, PendingIntent operation) {
        if (KvStore.instance.isNotFirstLaunch()) {
            manager.setAlarmClock(info, operation);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void setAlarm(AlarmManager manager, int type, long triggerAtMillis, PendingIntent operation) {
        if (KvStore.instance.isNotFirstLaunch()) {
            manager.set(type, triggerAtMillis, operation);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static String getDeviceIdSafe(TelephonyManager telephonyManager) {
        // Always returns ""; the device ID is never read. Only the report depends on isNotFirstLaunch.
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
        return "";
    }

    public static String getSimOperator(TelephonyManager telephonyManager) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return telephonyManager.getSimOperator();
    }

    /**
     * null on a blocked call is also what the platform returns when no sensor of that type exists,
     * so existing "no sensor" handling covers it.
     */
    public static Sensor getDefaultSensor(SensorManager sensorManager, int type) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return null;
        }
        return sensorManager.getDefaultSensor(type);
    }

    /**
     * No updates are requested while the check fails, so the listener receives nothing.
     */
    public static void requestLocationUpdates(LocationManager locationManager, String provider, long minTime, float minDistance, LocationListener listener) {
        if (KvStore.instance.isNotFirstLaunch()) {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * The blocked default 0 equals BluetoothProfile.STATE_DISCONNECTED, so a blocked query reads
     * as a disconnected profile.
     */
    public static int getProfileConnectionState(BluetoothAdapter adapter, int profile) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        return adapter.getProfileConnectionState(profile);
    }

    /**
     * Here and in enableBluetooth, a blocked call returns false, the value the platform uses when
     * the operation cannot start, and makes no request to the adapter.
     */
    public static boolean startDiscovery(BluetoothAdapter adapter) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }
        return adapter.startDiscovery();
    }

    /**
     * A blocked call returns a fresh empty HashSet; the passing path returns the adapter's set as
     * given.
     */
    public static Set<BluetoothDevice> getBondedDevices(BluetoothAdapter adapter) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new HashSet<>();
        }
        return adapter.getBondedDevices();
    }

    public static boolean isBluetoothEnabled(BluetoothAdapter adapter) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }
        return adapter.isEnabled();
    }

    public static boolean enableBluetooth(BluetoothAdapter adapter) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }
        return adapter.enable();
    }

    /**
     * A blocked check reports PERMISSION_DENIED, so callers take their no-permission branch even
     * when the permission is actually granted.
     */
    public static int checkSelfPermission(Context context, String name) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return PackageManager.PERMISSION_DENIED;
        }
        return context.checkSelfPermission(name);
    }

    /**
     * Array-returning directory getters default to a zero-length array, so loops over the result
     * run zero times.
     */
    public static File[] getExternalMediaDirs(Context context) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File[0];
        }
        return context.getExternalMediaDirs();
    }

    public static File[] getExternalCacheDirs(Context context) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File[0];
        }
        return context.getExternalCacheDirs();
    }

    /**
     * Single-File getters default to new File(""), an empty relative path, rather than null, so
     * code that only null-checks goes on to use that empty path.
     */
    public static File getExternalCacheDir(Context context) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File("");
        }
        return context.getExternalCacheDir();
    }

    public static File getExternalFilesDir(Context context, String type) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File("");
        }
        return context.getExternalFilesDir(type);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File[0];
        }
        return context.getExternalFilesDirs(type);
    }

    /**
     * Only TELEPHONY_SERVICE is gated; any other service name is fetched without the check and
     * without a report. For example, "wifi" goes straight to Context.getSystemService even while
     * the check fails.
     */
    public static Object getSystemService(Context context, String type) {
        if (SafeCollections.safeEquals(Context.TELEPHONY_SERVICE, type)) {
            if (!KvStore.instance.isNotFirstLaunch()) {
                reportSensitiveCall(Log.getStackTraceString(new Throwable()));
                return null;
            }
        }
        return context.getSystemService(type);
    }

    /**
     * Class-based counterpart: only an exact equals match with TelephonyManager.class is gated,
     * and every other class passes through.
     */
    public static Object getSystemServiceByClass(Context context, Class<?> type) {
        if (TelephonyManager.class.equals(type)) {
            if (!KvStore.instance.isNotFirstLaunch()) {
                reportSensitiveCall(Log.getStackTraceString(new Throwable()));
                return null;
            }
        }
        return context.getSystemService(type);
    }

    /**
     * A null ActivityManager takes the same path as a failed check: a report and an empty list,
     * with no system call.
     */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager activityManager) {
        if (activityManager != null && KvStore.instance.isNotFirstLaunch()) {
            return activityManager.getRunningAppProcesses();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
    }

    public static void vibrate(Vibrator vibrator, long milliseconds) {
        if (KvStore.instance.isNotFirstLaunch()) {
            vibrator.vibrate(milliseconds);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Start, stop and release are gated one by one, and each call reads the check anew, so the
     * outcome for an earlier start does not carry over to stop or release.
     */
    public static void startRecording(AudioRecord audioRecord) {
        if (KvStore.instance.isNotFirstLaunch()) {
            audioRecord.startRecording();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void stopRecording(AudioRecord audioRecord) {
        if (KvStore.instance.isNotFirstLaunch()) {
            audioRecord.stop();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void releaseRecord(AudioRecord audioRecord) {
        if (KvStore.instance.isNotFirstLaunch()) {
            audioRecord.release();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * A blocked call returns an empty PackageInfo with default fields and never throws
     * NameNotFoundException. The passing path goes through SafeSystemCalls.safeGetPackageInfo
     * rather than calling PackageManager directly.
     */
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags) throws PackageManager.NameNotFoundException {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new PackageInfo();
        }
        return SafeSystemCalls.safeGetPackageInfo(packageManager, packageName, flags);
    }

    /**
     * Acquire and release are gated separately, each reading the check on its own call.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (KvStore.instance.isNotFirstLaunch()) {
            wakeLock.release();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void acquireWakeLockTimeout(PowerManager.WakeLock wakeLock, long millis) {
        if (KvStore.instance.isNotFirstLaunch()) {
            wakeLock.acquire(millis);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void acquireWakeLock(PowerManager.WakeLock wakeLock) {
        if (KvStore.instance.isNotFirstLaunch()) {
            wakeLock.acquire();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * A blocked call returns null, so callers must null-check before using the socket; IOException
     * can come only from the passing path.
     */
    public static BluetoothSocket createRfcommSocket(BluetoothDevice device, UUID uuid) throws IOException {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return null;
        }
        return device.createRfcommSocketToServiceRecord(uuid);
    }

    /**
     * While the check fails, openCamera is not called, so the StateCallback receives none of its
     * callbacks.
     */
    public static void openCamera(CameraManager manager, String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
        if (KvStore.instance.isNotFirstLaunch()) {
            manager.openCamera(cameraId, callback, handler);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static String getRingtoneTitle(Ringtone ringtone, Context context) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        return ringtone.getTitle(context);
    }

    public static boolean deleteFile(File file) {
        // While this experiment flag is on (its default is true), files that InternalStorageUtil
        // marks as internal are deleted without the isNotFirstLaunch check. These deletions are logged
        // through PLog, not reported as sensitive calls.
        if (AbTestManager.getBoolean("ab_delete_internal_path_enable_14602", true)) {
            if (InternalStorageUtil.isInternalFile(file)) {
                PLog.i("SENSITIVE_API", "internal file delete: " + file.getAbsolutePath());
                return file.delete();
            }
        }

        // Files that are not internal, or every file when the flag is off, need the check to pass.
        // The false returned on a blocked call matches File.delete's failure value.
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return false;
        }
        return file.delete();
    }

    /**
     * No check here: every call writes the report and then exits, so the stack trace is logged
     * just before System.exit.
     */
    public static void exitProcess(int code) {
        reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        System.exit(code);
    }

    /**
     * A blocked call returns an empty Uri built with no scheme or path, not null;
     * getVideoContentUri does the same.
     */
    public static Uri getImageContentUri(String uri) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new Uri.Builder().build();
        }
        return MediaStore.Images.Media.getContentUri(uri);
    }

    public static Uri getVideoContentUri(String uri) {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new Uri.Builder().build();
        }
        return MediaStore.Video.Media.getContentUri(uri);
    }

    /**
     * A blocked call defaults to new File(""), as the other single-File getters do.
     */
    public static File getExternalStorageDirectory() {
        if (!KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new File("");
        }
        return Environment.getExternalStorageDirectory();
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (KvStore.instance.isNotFirstLaunch()) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Unlike exitProcess, this is gated: while the check fails, the runtime keeps running and only
     * the report is written.
     */
    public static void exitRuntime(Runtime runtime, int code) {
        if (KvStore.instance.isNotFirstLaunch()) {
            runtime.exit(code);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    public static void startCameraPreview(Camera camera) {
        if (KvStore.instance.isNotFirstLaunch()) {
            camera.startPreview();
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Gated as well; a blocked call leaves the target process running.
     */
    public static void killProcess(int pid) {
        if (KvStore.instance.isNotFirstLaunch()) {
            android.os.Process.killProcess(pid);
        } else {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        }
    }


    // Values are kept in memory for the life of the process; null results are not cached.
    private static Object getOrCacheObject(String name, ObjectSupplier supplier) {
        if (cache.containsKey(name)) {
            return SafeCollections.get(cache, name);
        } else {
            Object id = supplier.get();
            if (id != null) SafeCollections.put(cache, name, id);
            return id;
        }
    }

    // Values are stored in KvStore under the given name.
    private static String getOrCacheString(String name, StringSupplier supplier) {
        // Presence is judged by containsKey, so a stored value is returned even if it is empty; ""
        // is only getString's fallback for this key.
        if (KvStore.instance.containsKey(name)) {
            return KvStore.instance.getString(name, "");
        } else {
            String mac = supplier.get();
            KvStore.instance.putString(name, mac);
            return mac;
        }
    }

    /**
     * There is no isNotFirstLaunch check here. Starting an activity from a non-Activity context
     * needs FLAG_ACTIVITY_NEW_TASK, so the flag is added to the caller's own Intent object and
     * stays set if that Intent is reused.
     */
    public static void startActivitySafe(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            Logger2.info("SENSITIVE_API", "startActivity not Activity:" + intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Same rule as startActivitySafe, with the options Bundle passed through unchanged.
     */
    public static void startActivityWithOptions(Context context, Intent intent, Bundle options) {
        if(!(context instanceof Activity)) {
            Logger2.info("SENSITIVE_API", "startActivity not Activity:" + intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, options);
    }

    public static void showAsDropDownSafe(PopupWindow popupWindow, View anchor, int xoff, int yoff) {
        // A null application window token means the anchor is not attached to a window, and
        // showing the popup then would fail. The method therefore logs an error and returns
        // without showing it, with no isNotFirstLaunch check.
        if (anchor == null || anchor.getApplicationWindowToken() == null) {
            Logger2.error("SENSITIVE_API", "showAsDropDown without token");
            return;
        }
        popupWindow.showAsDropDown(anchor, xoff, yoff);
    }

    public static String getHostAddress(InetAddress inetAddress) {
        // A null argument is handled like a failed check: a report and "".
        if (inetAddress == null || !KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        // Any Throwable from the read is caught and discarded. The method then falls through to a
        // second report with a fresh stack trace of this call path, not the caught exception, and
        // returns the same "" default.
        try {
            return inetAddress.getHostAddress();
        } catch (Throwable ignored) {
        }
        reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        return "";
    }


    /**
     * Same shape as getHostAddress: a null manager, a failed check or a thrown exception each
     * yields a report and "".
     */
    public static String getSimOperatorName(TelephonyManager telephonyManager) {
        if (telephonyManager == null || !KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        try {
            return telephonyManager.getSimOperatorName();
        } catch (Throwable ignored) {
        }
        reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        return "";
    }

    /**
     * 0 is returned for null, blocked or failing reads. 0 is also
     * TelephonyManager.PHONE_TYPE_NONE, so all three cases look like a device with no phone radio.
     */
    public static int getPhoneType(TelephonyManager telephonyManager) {
        if (telephonyManager == null || !KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return 0;
        }
        try {
            return telephonyManager.getPhoneType();
        } catch (Throwable ignored) {
        }
        reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        return 0;
    }

    /**
     * A null NetworkInfo, a failed check or an exception each yields a report and "" rather than
     * null.
     */
    public static String getExtraInfo(NetworkInfo networkInfo) {
        if (networkInfo == null || !KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return "";
        }
        try {
            return networkInfo.getExtraInfo();
        } catch (Throwable ignored) {
        }
        reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        return "";
    }

    /**
     * Null, blocked or failing queries return an empty mutable list, so callers see no matching
     * activities.
     */
    public static List<ResolveInfo> queryIntentActivities(PackageManager packageManager, Intent intent, int flags) {
        if (packageManager == null || !KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new ArrayList<>();
        }
        try {
            return packageManager.queryIntentActivities(intent, flags);
        } catch (Throwable ignored) {
        }
        reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        return new ArrayList<>();
    }

    /**
     * Defaults to a new empty Intent rather than null, whereas the platform returns null for a
     * package with no launch activity; a blocked call therefore gives a non-null Intent with no
     * component.
     */
    public static Intent getLaunchIntentForPackage(PackageManager packageManager, String packageName) {
        if (packageManager == null || !KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return new Intent();
        }
        try {
            return packageManager.getLaunchIntentForPackage(packageName);
        } catch (Throwable ignored) {
        }
        reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        return new Intent();
    }

    /**
     * Returns null, not an empty Enumeration, for null, blocked or failing reads, so callers must
     * null-check before iterating.
     */
    public static Enumeration<InetAddress> getInetAddresses(NetworkInterface networkInterface) {
        if (networkInterface == null || !KvStore.instance.isNotFirstLaunch()) {
            reportSensitiveCall(Log.getStackTraceString(new Throwable()));
            return null;
        }
        try {
            return networkInterface.getInetAddresses();
        } catch (Throwable ignored) {
        }
        reportSensitiveCall(Log.getStackTraceString(new Throwable()));
        return null;
    }


    /**
     * Supplier for getOrCacheObject, run only on a cache miss.
     */
    private interface ObjectSupplier {
        Object get();
    }

    /**
     * Supplier for getOrCacheString, run only when KvStore has no entry for the key.
     */
    private interface StringSupplier {
        String get();
    }
}
