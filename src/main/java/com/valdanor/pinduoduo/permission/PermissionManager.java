/*
 * Gives callers one static entry point for checking and requesting Android runtime permissions,
 * plus a few instance methods that cache or aggregate permission status. Checks go to
 * PermissionCheckHelper, storage work goes to ReadStoragePerAdapter, and settings screens go to
 * the PermissionSettingsHelper singleton. Every requestPermissions and requestPermissionsWithScene
 * overload ends in the package-private nine-argument requestPermissions, which hands off to
 * PermissionRequestHelper.startPermissionRequest. The scene variants may wrap the caller's
 * CallBack in a SceneCallBack, which forwards success and failure to it. The instance methods
 * share one static map of last-known grant results, and the device-quirk helpers decide mainly
 * from manufacturer, model and API level.
 */
package com.valdanor.pinduoduo.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.basekit.util.DeviceUtil;
import com.valdanor.pinduoduo.basekit.util.ModelUtil;
import com.valdanor.pinduoduo.basekit.util.NotificationSettingUtil;
import com.valdanor.pinduoduo.device_compat.callback.PairCallback;
import com.valdanor.pinduoduo.permission.checker.PermissionCheckHelper;
import com.valdanor.pinduoduo.permission.checker.SettingCheckerHolder;
import com.valdanor.pinduoduo.permission.compat.PermissionStateStore;
import com.valdanor.pinduoduo.permission.compat.PermissionTracker;
import com.valdanor.pinduoduo.permission.request.PermissionRequestHelper;
import com.valdanor.pinduoduo.permission.step.IPermissionStepCount;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PermissionManager {

    private static final String TAG = "PermissionManager";

    /**
     * Shared by all instances and keyed by permission name. Only hasPermission writes it, and
     * nothing removes entries, so a stored result stays until hasPermission is called again for
     * that name.
     */
    private static final Map<String, Boolean> PERMISSION_CACHE = new ConcurrentHashMap<>();

    /**
     * 联系开关
     */
    public static final String PREF_KEY_CONATCT_PERMISSION = "is_ct_enabled";

    /**
     * 读写开关
     */
    public static final String PREF_KEY_STG_PERMISSION = "is_stg_enabled";

    /**
     * 地理位置
     */
    public static final String PREF_KEY_LOCATION_PERMISSION = "is_loc_enabled";

    /**
     * Common parent of CallBack and ResultCallBack so both can be handled under one type; it
     * declares no methods of its own.
     */
    public interface CallBackMarker {
    }

    public interface CallBack extends CallBackMarker {
        void onSuccessCallBack();

        void onFailedCallBack();
    }

    /**
     * Reports a single granted-or-not outcome; the request overloads accept it next to a CallBack
     * rather than instead of one.
     */
    public interface ResultCallBack extends CallBackMarker {
        void onResult(boolean isSuccess);
    }

    /**
     * Forwards both callbacks to the wrapped CallBack and does nothing when that CallBack is null,
     * so a null callBack passed to a scene overload does not throw here; the scene stays readable
     * through the public field.
     */
    public static final class SceneCallBack implements CallBack {
        public final String scene;
        public final CallBack callBack;

        /**
         * Private, so the only instances come from the scene overloads in this class.
         */
        private SceneCallBack(CallBack callBack, String scene, int requestType) {
            this.callBack = callBack;
            this.scene = scene;
        }

        @Override
        public void onSuccessCallBack() {
            if (callBack != null) {
                callBack.onSuccessCallBack();
            }
        }

        @Override
        public void onFailedCallBack() {
            if (callBack != null) {
                callBack.onFailedCallBack();
            }

        }
    }

    @Deprecated
    public static boolean hasCameraPermission() {
        return !PermissionCheckHelper.needRequestPermission(NewBaseApplication.getContext(), Manifest.permission.CAMERA);
    }

    @Deprecated
    public static boolean checkAudioPermission() {
        return !PermissionCheckHelper.needRequestPermission(NewBaseApplication.getContext(), Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasAlbumStoragePermission(Context context) {
        return PermissionCheckHelper.isBackgroundRunAllowed(context);
    }

    public static boolean hasSocialAppStoragePermission(Context context) {
        return PermissionCheckHelper.isLockScreenAllowed(context);
    }

    public static boolean hasExternalStoragePermission(Activity activity) {
        return PermissionCheckHelper.hasStoragePermission(activity);
    }

    public static boolean hasExternalStoragePermission(Context context) {
        return PermissionCheckHelper.hasStoragePermission(context);
    }


    public static boolean hasLocationPermission(Activity activity) {
        return PermissionCheckHelper.hasLocationPermission(activity);
    }

    public static boolean hasNotificationPermission(Context context) {
        return PermissionCheckHelper.isNotificationEnabled(context);
    }

    /**
     * When the permission is already granted, onSuccessCallBack runs at once if back is non-null,
     * and no request or settings screen is shown.
     */
    public static void requestNotificationPermission(Context context, CallBack back) {
        if (hasNotificationPermission(context)) {
            if (back != null) {
                back.onSuccessCallBack();
            }
        } else {
            // POST_NOTIFICATIONS is only a runtime permission from API 33, so both the build's
            // compile SDK and the device must be at 33 or above. Otherwise the system notification
            // settings open instead, and back is not invoked on that path.
            if (AppBuildConfig.compileSdk >= 33 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Goes through the three-argument overload, so the dialog flag is true and the
                // request code is 7.
                requestPermissions(back, 7, Manifest.permission.POST_NOTIFICATIONS);
            } else {
                NotificationSettingUtil.openNotificationSettings(context);
            }
        }
    }


    // 判断是否存储权限
    public static boolean hasReadStoragePermission(Context activity, String requestText) {
        return ReadStoragePerAdapter.hasReadStoragePermission(activity, requestText);
    }

    /**
     * Defaults to no ResultCallBack, with the authorize dialog enabled.
     */
    public static void requestReadStoragePermission(CallBack callBack, String requestText) {
        ReadStoragePerAdapter.requestReadStoragePermission(callBack, null, true, requestText);
    }

    public static void requestReadStoragePermission(CallBack callBack, ResultCallBack resultCallBack, boolean isShouldShowAuthorizeDialog, String requestText) {
        ReadStoragePerAdapter.requestReadStoragePermission(callBack, resultCallBack, isShouldShowAuthorizeDialog, requestText);
    }

    public static void requestReadStoragePermission(String className, String methodName, String errorMsg, CallBack callBack, String requestText) {
        ReadStoragePerAdapter.requestReadStoragePermissionFrom(className, methodName, errorMsg, callBack, null, true, requestText);
    }

    public static void requestReadStoragePermission(String className, String methodName, String errorMsg, CallBack callBack, ResultCallBack resultCallBack, boolean isShouldShowAuthorizeDialog, String requestText) {
        ReadStoragePerAdapter.requestReadStoragePermissionFrom(className, methodName, errorMsg, callBack, resultCallBack, isShouldShowAuthorizeDialog, requestText);
    }

    public static void requestReadStoragePermissionWithScene(String className, CallBack callBack, Activity activity, String requestText, String scene) {
        // The scene wrapper is added only when activity is non-null, and the activity itself is
        // not passed on; the method name and error message go through empty.
        ReadStoragePerAdapter.requestReadStoragePermissionFrom(className, "", "", activity == null ? callBack : new SceneCallBack(callBack, scene, 0), null, true, requestText);
    }

    public static void requestReadStoragePermissionWithScene(CallBack callBack, String requestText, String scene) {
        ReadStoragePerAdapter.requestReadStoragePermission(new SceneCallBack(callBack, scene, 0), null, true, requestText);
    }

    public static void requestReadStoragePermissionWithScene(CallBack callBack, ResultCallBack resultCallBack, String requestText, String scene) {
        ReadStoragePerAdapter.requestReadStoragePermission(new SceneCallBack(callBack, scene, 0), resultCallBack, true, requestText);
    }

    public static void requestReadStoragePermissionWithScene(CallBack callBack, ResultCallBack resultCallBack, String requestText, String scene, int requestType) {
        ReadStoragePerAdapter.requestReadStoragePermission(new SceneCallBack(callBack, scene, requestType), resultCallBack, true, requestText);
    }


    public static void requestReadStoragePermissionWithScene(CallBack callBack, ResultCallBack resultCallBack, boolean isShouldShowAuthorizeDialog, String requestText, String scene, int requestType) {
        ReadStoragePerAdapter.requestReadStoragePermission(new SceneCallBack(callBack, scene, requestType), resultCallBack, isShouldShowAuthorizeDialog, requestText);
    }

    // 写入存储权限
    public static boolean hasWriteStoragePermission(Context context) {
        return ReadStoragePerAdapter.hasWriteStoragePermission(context);
    }

    public static void requestWriteStoragePermission(CallBack callBack) {
        ReadStoragePerAdapter.requestWriteStoragePermission(callBack);
    }

    /**
     * @param activity the activity which is used to request permission
     * @return true if request READ_PHONE_STATE permission
     */
    public static boolean checkPhoneStatePermission(Activity activity) {
        // Returns true only when READ_PHONE_STATE is missing and a request has just been issued
        // with request code 1. It returns false when the permission is already held, and then no
        // request is made. The grant result arrives later through the activity's
        // onRequestPermissionsResult, not through this return value.
        if (!PermissionCheckHelper.hasPhoneStatePermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
            return true;
        } else {
            return false;
        }
    }

    public static boolean needRequestPermission(@NonNull Activity activity, @NonNull String... permissions) {
        return PermissionCheckHelper.needRequestPermission(activity, permissions);
    }

    public static boolean needRequestPermission(@NonNull Context context, @NonNull String... permissions) {
        return PermissionCheckHelper.needRequestPermission(context, permissions);
    }

    public static void settingPermission(@NonNull Context context, @NonNull String title) {
        // The settingPermission overloads fill missing texts with empty strings and the callback
        // with null, then all reach the six-argument form.
        settingPermission(context, title, "", "","", null);
    }

    public static void settingPermission(@NonNull Context context, @NonNull String title, String errorMessage) {
        settingPermission(context, title, errorMessage, "", "", null);
    }

    public static void settingPermission(@NonNull Context context, @NonNull String title, @Nullable ResultCallBack resultCallBack) {
        settingPermission(context, title, "", "", "",resultCallBack);
    }

    public static void settingPermission(@NonNull Context context, @NonNull String title, String errorMessage, @Nullable ResultCallBack resultCallBack) {
        settingPermission(context, title, errorMessage, "", "",resultCallBack);
    }

    public static void settingPermission(@NonNull Context context, @NonNull String title, String errorMessage, String settingTips, String contentText, @Nullable ResultCallBack resultCallBack) {
        PermissionSettingsHelper.getInstance().showSettingsDialog(context, title, errorMessage, settingTips, contentText, resultCallBack);
    }

    public static void goPermissionSettings(@NonNull Context context) {
        // Uses -1 as the request code, the same value the instance goPermissionSettings passes.
        goPermissionSettings(context, -1);
    }

    public static void goPermissionSettings(@NonNull Context context, int requestCode) {
        // Passes a null permission, so the settings helper gets no specific permission to target.
        PermissionSettingsHelper.getInstance().jumpToSettings(null, requestCode);
    }

    public static void requestPermissions(CallBack callBack, int requestCode, boolean showDialog, String... permissions) {
        // Fills in empty className, methodName and errorMsg, no report map and no ResultCallBack.
        requestPermissions("", "", "", null, callBack,
                null, requestCode, showDialog, permissions);
    }

    public static void requestPermissions(CallBack callBack, ResultCallBack resultCallBack, int requestCode, boolean showDialog, String... permissions) {
        requestPermissions("", "", "", null, callBack,
                resultCallBack, requestCode, showDialog, permissions);
    }

    public static void requestPermissionsWithScene(@NonNull CallBack callBack, @NonNull ResultCallBack resultCallBack, int requestCode, boolean showDialog, Activity activity, String scene, String... permissions) {
        // With a null activity the caller's callback is passed through unwrapped, a log line
        // records it, and scene has no effect.
        CallBack callBackWrapped = callBack;
        if (activity != null) {
            callBackWrapped = new SceneCallBack(callBack, scene, 0);
        } else {
            Logger.log(TAG, "[requestPermissionsWithScene] activity is null");
        }
        requestPermissions(callBackWrapped, resultCallBack, requestCode, showDialog, permissions);
    }

    /**
     * Same as the previous overload, except that requestType goes to the SceneCallBack
     * constructor.
     */
    public static void requestPermissionsWithScene(@NonNull CallBack callBack, @NonNull ResultCallBack resultCallBack, int requestCode, boolean showDialog, Activity activity, String scene, int requestType, String... permissions) {
        CallBack callBackWrapped = callBack;
        if (activity != null) {
            callBackWrapped = new SceneCallBack(callBack, scene, requestType);
        } else {
            Logger.log(TAG, "[requestPermissionsWithScene] activity is null");
        }
        requestPermissions(callBackWrapped, resultCallBack, requestCode, showDialog, permissions);
    }


    public static void requestPermissions(String className, CallBack callBack, int requestCode, boolean showDialog, String... permissions) {
        requestPermissions(className, "", "", null, callBack,
                null, requestCode, showDialog, permissions);
    }

    public static void requestPermissions(String className, String methodName, String errorMsg, CallBack callBack, int requestCode, boolean showDialog, String... permissions) {
        requestPermissions(className, methodName, errorMsg, null, callBack,
                null, requestCode, showDialog, permissions);
    }

    public static void requestPermissions(String className, Map<String, String> customReportMap, CallBack callBack, int requestCode, boolean showDialog, String... permissions) {
        requestPermissions(className, "", "", customReportMap, callBack,
                null, requestCode, showDialog, permissions);
    }

    public static void requestPermissionsWithScene(String className, Map<String, String> customReportMap, CallBack callBack, int requestCode, boolean showDialog, Activity activity, String scene, String... permissions) {
        CallBack callBackWrapped = callBack;
        if (activity != null) {
            callBackWrapped = new SceneCallBack(callBack, scene, 0);
        } else {
            Logger.log(TAG, "[requestPermissionsWithScene] activity is null");
        }
        requestPermissions(className, customReportMap, callBackWrapped, requestCode, showDialog, permissions);
    }

    /**
     * No showDialog parameter here; it defaults to true.
     */
    public static void requestPermissions(Map<String, String> customReportMap, CallBack callBack, int requestCode, String... permissions) {
        requestPermissions("", "", "", customReportMap, callBack,
                null, requestCode, true, permissions);
    }


    public static void requestPermissions(CallBack callBack, int requestCode, String... permissions) {
        requestPermissions("", "", "", null, callBack,
                null, requestCode, true, permissions);
    }

    public static void requestPermissionsWithScene(CallBack callBack, int requestCode, Activity activity, String scene, String... permissions) {
        CallBack callBackWrapped = callBack;
        if (activity != null) {
            callBackWrapped = new SceneCallBack(callBack, scene, 0);
        } else {
            Logger.log(TAG, "[requestPermissionsWithScene] activity is null");
        }
        requestPermissions(callBackWrapped, requestCode, permissions);
    }

    public static void requestPermissions(CallBack callBack, ResultCallBack resultCallBack, int requestCode, String... permissions) {
        requestPermissions("", "", "", null, callBack,
                resultCallBack, requestCode, true, permissions);
    }


    /**
     * Skips PermissionRequestHelper and calls ActivityCompat directly, so no dialog, reporting or
     * callback is involved. Any Throwable is reported to CrashReporter with the tag "handled" and
     * then swallowed, so the caller never sees it.
     */
    public static void requestPermissionsOrigin(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
        try {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } catch (Throwable e) {
            CrashReporter.getInstance().report(e, "handled", null);
        }
    }

    /**
     * Every requestPermissions overload ends here. For example, requestPermissions(cb, 5, CAMERA)
     * arrives as className "", methodName "", errorMsg "", no report map, no ResultCallBack,
     * request code 5 and showDialog true.
     */
    static void requestPermissions(String className, String methodName, String errorMsg, Map<String, String> customReportMap, CallBack callBack, ResultCallBack resultCallBack, int requestCode, boolean showDialog, String... permissions) {
        PermissionRequestHelper.startPermissionRequest(className, methodName, errorMsg, customReportMap, callBack, resultCallBack, requestCode,showDialog, permissions);
    }

    public static void init(boolean isInit) {

    }

    /**
     * Returns a constant true, so callers always take the runtime-permission path.
     */
    public static boolean isTargetSDKAboveAndroidM() {
        return true;
    }

    /**
     * Checks through hasSpecialPermission and stores the result in the shared cache, so a later
     * hasPermissionFromCache call for the same name can return it without checking again.
     */
    public boolean hasPermission(Context context, String permission) {
        final boolean res = PermissionCheckHelper.hasSpecialPermission(context, permission);

        if (PERMISSION_CACHE != null) {
            SafeCollections.put(PERMISSION_CACHE, permission, res);
        }

        return res;
    }

    /**
     * A cached non-null value is returned without a new check. A miss falls through to
     * hasPermission, which also fills the cache. For example, if the first call for CAMERA stores
     * false and the user grants it afterwards, this method keeps returning false until
     * hasPermission is called again.
     */
    public boolean hasPermissionFromCache(Context context, String permission) {
        if (PERMISSION_CACHE != null && PERMISSION_CACHE.containsKey(permission)) {
            final Boolean res = SafeCollections.get(PERMISSION_CACHE, permission);
            if (res != null) {
                return NullUnboxGuard.unboxBoolean(res);
            }
        }
        return hasPermission(context, permission);
    }

    @AnyThread
    public void hasPermissionAsync(final Context context, @Nullable final String permission, @NonNull final PairCallback<String, Boolean> callback) {
        // Returns without scheduling any work when callback is null.
        if (callback == null) {
            return;
        }
        // Runs as a thread-pool task under ThreadBiz.CS, so the check also updates the cache. The
        // callback receives the permission name and result from inside that task, not on the
        // calling thread.
        ThreadPool.getInstance().computeTask(ThreadBiz.CS, "hasPermissionAsync", () ->{
             Boolean res = hasPermission(context, permission);
             callback.onResult(permission, res);
        });
    }


    public void goPermissionSettings(@NonNull Context context, @Nullable String permission) {
        // Unlike the static overloads, this passes the given permission through, together with
        // request code -1.
        PermissionSettingsHelper.getInstance().jumpToSettings(permission, -1);
    }

    @NonNull
    public Map<String, Integer> getAllPermissionStatus(@NonNull Context context) {
        return PermissionCheckHelper.getAllPermissionStatus(context);
    }

    @NonNull
    public Map<String, Integer> getAllPermissionStatusWithStep(@NonNull Context context, long currentTimeMillis) {
        // Starts from the base status map, then adds step_permission and sometimes
        // sensor_permission from the step-count module's synchronous check.
        final Map<String, Integer> acceptedPermission = PermissionCheckHelper.getAllPermissionStatus(context);
        // The module is looked up through Router by the name "IStepCount". The JSON it returns is
        // read for status, sdk_support and sensor_support.
        JSONObject result = Router.build("IStepCount").getModuleService(IPermissionStepCount.class).checkStepSync(currentTimeMillis);
        if (result != null) {
            // optInt falls back to 0 when the key is missing. So a result with sdk_support true
            // and no status key maps to step_permission 2.
            int status = result.optInt("status");
            boolean enableSdk = result.optBoolean("sdk_support");
            boolean enableSensor = result.optBoolean("sensor_support");

            // step_permission becomes 1 when the SDK is supported and status is 1, and 2 when
            // status is 0. It becomes 3 for any other status, an unsupported SDK or a null result.
            // For example, {"status":0,"sdk_support":true} gives step_permission 2.
            if (enableSdk) {
                if (status == 1) {
                    SafeCollections.put(acceptedPermission, "step_permission", 1);
                } else if (status == 0) {
                    SafeCollections.put(acceptedPermission, "step_permission", 2);
                } else {
                    Logger.log(TAG, "[getAllPermissionStatusWithStep] result is unknown status , " + status);
                    SafeCollections.put(acceptedPermission, "step_permission", 3);
                }
            } else {
                Logger.log(TAG, "[getAllPermissionStatusWithStep] result is not enableSdk");
                SafeCollections.put(acceptedPermission, "step_permission", 3);
            }

            // sensor_permission is added only when this flag passes (its default is true): 1 if
            // sensor_support is true, otherwise 2. It is never added when the result is null.
            if (AbTestManager.getAbTest().isFlowControl("ab_permission_sensor_6150", true)) {
                if (enableSensor) {
                    SafeCollections.put(acceptedPermission, "sensor_permission", 1);
                } else {
                    SafeCollections.put(acceptedPermission, "sensor_permission", 2);
                }
            }

        } else {
            Logger.log(TAG, "[getAllPermissionStatusWithStep] result is null");
            SafeCollections.put(acceptedPermission, "step_permission", 3);
        }
        return acceptedPermission;
    }

    @Keep
    @NonNull
    public Map<String, Integer> getAllPermissionStatus(@NonNull Context context, String type) {
        // Same shape as the one-argument overload, but the entries come from getPermissionStatus
        // for the given type.
        return PermissionCheckHelper.getPermissionStatus(context, type);
    }

    @Keep
    public Map<String, Integer> getAllSettingStatus(Context context) {
        return SettingCheckerHolder.getSettingStatus(context);
    }

    /**
     * Each of the update*Permission methods returns the state string PermissionStateStore gives
     * for the isSec and isHome flags.
     */
    public static String updateContactPermission(boolean isSec, boolean isHome) {
        return PermissionStateStore.getCtState(isSec, isHome);
    }

    public static String updateStgPermission(boolean isSec, boolean isHome) {
        return PermissionStateStore.getStgState(isSec, isHome);
    }

    public static String updateLocPermission(boolean isSec, boolean isHome) {
        return PermissionStateStore.getLocState(isSec, isHome);
    }



    public static void trackPermissionResult(Activity activity, String permission, int status) {
        PermissionTracker.trackAuthorizeFromPage(activity, permission, status);
    }

    /**
     * 判断手机厂商是否为奇怪地位设备
     *
     * @return true：奇怪设备
     */
    public static boolean isUnknownLocationPermissionDevice() {
        // True when any clause holds: two manufacturer names below API 26, one name at exactly API
        // 23, one below API 23, a location-quirk device below API 24 or on API 25 with one
        // specific model, one manufacturer at any level, or a normalized model found in
        // errorModels. For example, a quirk device on API 25 with any other model fails that
        // clause.
        String brand = Build.MANUFACTURER;
        int sdkInt = Build.VERSION.SDK_INT;
        List<String> errorModels = Arrays.asList("OPPO A59s");
        return ((SafeCollections.textEquals("vivo", brand) || SafeCollections.textEquals("bbk", brand)) &&
                sdkInt < 26) ||
                (SafeCollections.textEquals("oppo", brand) && sdkInt == 23) ||
                (SafeCollections.textEquals("huawei", brand) && sdkInt < 23) ||
                (DeviceUtil.isLocationQuirkDevice() && sdkInt < 24) ||
                (DeviceUtil.isLocationQuirkDevice() && sdkInt == 25 &&
                        TextUtils.equals(Build.MODEL, "MP1602")) ||
                SafeCollections.textEquals("smartisan", brand) ||
                errorModels.contains(ModelUtil.normalize(Build.MODEL));
    }

    public static boolean isAutoRequestPhonePermissionDialogDevice() {
        // True only for the two listed manufacturer names on API 24 (N) or API 25 (N_MR1).
        // Build.VERSION.SDK_INT and sdkInt hold the same value.
        String brand = Build.MANUFACTURER;
        int sdkInt = Build.VERSION.SDK_INT;
        return (SafeCollections.textEquals("vivo", brand) || SafeCollections.textEquals("bbk", brand))
                && (Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N
                || sdkInt == android.os.Build.VERSION_CODES.N_MR1);
    }


}
