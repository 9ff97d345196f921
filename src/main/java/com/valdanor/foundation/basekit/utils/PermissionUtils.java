/*
 * Wraps the scene-based permission library for the "deliver" scene, both to request permissions
 * and to check whether they are granted. Each request method passes the caller's callback to
 * Safe.ifPresentOnUi, which decides whether and when the matching Internal method runs. The
 * Internal method builds a PermissionRequestBuilder whose result maps to the callback's success or
 * failure method. The check methods build a StoragePermissions set and return true only when the
 * checker reports RESULT_GRANTED.
 */
package com.valdanor.foundation.basekit.utils;

import android.Manifest;
import android.os.Build;

import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.permission.scene_manager.PermissionCallback;
import com.valdanor.pinduoduo.permission.scene_manager.PermissionRequestBuilder;
import com.valdanor.pinduoduo.permission.scene_manager.ScenePermissionChecker;
import com.valdanor.pinduoduo.permission.scene_manager.ScenePermissionRequester;
import com.valdanor.pinduoduo.permission.scene_manager.StoragePermissions;
import com.valdanor.foundation.basekit.functional.Safe;

public class PermissionUtils {

    /**
     * 申请权限
     */
    public static void requestPermissions(PermissionManager.CallBack callBack, boolean showSettingDialog, String... permission) {
        // The varargs permissions are passed to the library unchanged.
        Safe.ifPresentOnUi(callBack, c -> requestPermissionsInternal(permission, showSettingDialog, c));
    }

    /**
     * showSettingDialog selects the refuse mode: true gives REFUSE_MODE_NONE and false gives
     * REFUSE_CALLBACK_FAIL. The result is reported on exactly one of the two callback methods.
     */
    private static void requestPermissionsInternal(String[] permission, boolean showSettingDialog, PermissionManager.CallBack callBack) {
        PermissionRequestBuilder permissionRequestBuilder = PermissionRequestBuilder.build().permissions(permission).refuseMode(showSettingDialog ? ScenePermissionRequester.RefuseMode.REFUSE_MODE_NONE :
                ScenePermissionRequester.RefuseMode.REFUSE_CALLBACK_FAIL).scene("deliver").callback(new PermissionCallback() {

            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    callBack.onSuccessCallBack();
                } else {
                    callBack.onFailedCallBack();
                }
            }
        });

        ScenePermissionRequester.requestPermission(permissionRequestBuilder);
    }

    /**
     * 申请存储权限
     */
    public static void requestStoragePermissions(PermissionManager.CallBack callBack, boolean showSettingDialog, boolean writePermission) {
        Safe.ifPresentOnUi(callBack, c -> requestStoragePermissionsInternal(showSettingDialog, writePermission, c));
    }

    /**
     * Read storage is always requested. Write storage is added only when writePermission is true.
     */
    private static void requestStoragePermissionsInternal(boolean showSettingDialog, boolean writePermission, PermissionManager.CallBack callBack) {
        PermissionRequestBuilder pmb = PermissionRequestBuilder.build().refuseMode(showSettingDialog ? ScenePermissionRequester.RefuseMode.REFUSE_MODE_NONE :
                ScenePermissionRequester.RefuseMode.REFUSE_CALLBACK_FAIL)
                .scene("deliver")
                .callback(new PermissionCallback() {
                    @Override
                    public void onResult(boolean isGranted) {
                        if (isGranted) {
                            callBack.onSuccessCallBack();
                        } else {
                            callBack.onFailedCallBack();
                        }
                    }
                });
        // These are called on the builder after the callback is attached and before the request is
        // sent, so they take effect for this request.
        pmb.readStorage();
        if (writePermission) {
            pmb.writeStorage();
        }
        ScenePermissionRequester.requestPermission(pmb);
    }

    /**
     * @param hasWritePermission 此场景下是否赋 写SD卡 权限
     * @return true 存储权限已开启
     */
    public static boolean isSceneGranted(boolean hasWritePermission) {
        // With write access wanted, both write and read must be granted for true. Otherwise only
        // read is checked.
        if (hasWritePermission) {
            return ScenePermissionChecker.checkPermission(StoragePermissions.build().scene("deliver").writeStorage().readStorage()) ==
                    ScenePermissionChecker.CheckResult.RESULT_GRANTED;
        } else {
            return ScenePermissionChecker.checkPermission(StoragePermissions.build().scene("deliver").readStorage()) ==
                    ScenePermissionChecker.CheckResult.RESULT_GRANTED;
        }
    }

    /**
     * @return true 相机权限已打开
     */
    public static boolean isCameraGranted() {
        // Checks camera access through the storage permission builder by passing an explicit
        // permission array.
        return ScenePermissionChecker.checkPermission(StoragePermissions.build().scene("deliver").permissions(new String[]{Manifest.permission.CAMERA})) ==
                ScenePermissionChecker.CheckResult.RESULT_GRANTED;
    }

    /**
     * @return true 地理位置权限已打开
     */
    public static boolean isLocationGranted() {
        return ScenePermissionChecker.checkPermission(StoragePermissions.build().scene("deliver").permissions(getLocationPermissions())) ==
                ScenePermissionChecker.CheckResult.RESULT_GRANTED;
    }

    /**
     * On Marshmallow and later both coarse and fine location are returned and checked together.
     * Earlier versions use fine location alone.
     */
    public static String[] getLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }
}
