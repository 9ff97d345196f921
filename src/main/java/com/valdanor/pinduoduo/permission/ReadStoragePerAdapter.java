/*
 * Picks between the legacy external-storage permissions and the per-media read permissions of API
 * 33, using both the compile SDK and the running OS level. Below API 23 every check returns true,
 * and every request reports success to its callback if one is given, since runtime permissions
 * don't exist there. Read checks and requests take a custom selector string for audio, images and
 * video, or all three. The selector picks the media permissions and the type passed to
 * PermissionManager. Other paths request WRITE and READ_EXTERNAL_STORAGE together.
 */
package com.valdanor.pinduoduo.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.pinduoduo.permission.compat.PermissionAbUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class ReadStoragePerAdapter {

    /**
     * With compileSdk 33 or more this goes to the media-aware check, which still uses
     * READ_EXTERNAL_STORAGE on devices below API 33; otherwise only READ_EXTERNAL_STORAGE is
     * checked and permission is ignored.
     */
    static boolean hasReadStoragePermission(Context context, @ReadStoragePerType String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (AppBuildConfig.compileSdk >= 33) {
            return hasReadMediaPermission(context, permission);
        } else {
            return !PermissionManager.needRequestPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    static void requestReadStoragePermission(PermissionManager.CallBack callBack, PermissionManager.ResultCallBack resultCallBack, boolean force, String desc) {
        // Passes empty page id and ironVoc values, and forwards desc as the permission selector.
        requestReadStoragePermissionFrom("", "", "", callBack, resultCallBack, force, desc);
    }

    static void requestReadStoragePermissionFrom(String pageId, String ironVoc1, String ironVoc2, PermissionManager.CallBack callBack, PermissionManager.ResultCallBack resultCallBack, boolean force, @ReadStoragePerType String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            invokeCallBack(callBack, true);
            return;
        }

        // With compileSdk below 33 the legacy pair is requested with type 5; otherwise the media
        // path picks permissions from the selector.
        if (AppBuildConfig.compileSdk >= 33) {
            requestReadMediaPermission(pageId, ironVoc1, ironVoc2, callBack, resultCallBack, force, permission);
        } else {
            PermissionManager.requestPermissions(pageId, ironVoc1, ironVoc2, null, callBack, resultCallBack, 5, force, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }


    /**
     * On an API 33+ device with compileSdk 33+, an enabled storage-adapter switch returns true
     * without checking WRITE_EXTERNAL_STORAGE; every other case checks the legacy permission.
     */
    static boolean hasWriteStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (AppBuildConfig.compileSdk >= 33 &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionAbUtil.isStorageAdapterEnabled()) {
                return true;
            }
        }

        return !PermissionManager.needRequestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void requestWriteStoragePermission(PermissionManager.CallBack callBack) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            invokeCallBack(callBack, true);
            return;
        }

        // No selector is used here, so with compileSdk 33+ an API 33+ device is asked for all
        // three media permissions.
        if (AppBuildConfig.compileSdk >= 33)
            requestMediaPermissions(callBack);
        else
            PermissionManager.requestPermissions(callBack, 5, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Below API 33 the selector is ignored. Otherwise its media permissions are passed together in
     * one needRequestPermission call and the result negated. A null or unrecognised selector gives
     * false.
     */
    private static boolean hasReadMediaPermission(Context context, @ReadStoragePerType String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            return !PermissionManager.needRequestPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permission == null) {
            return false;
        }
        switch (permission){
            case "xunmeng.permission.READ_EXTERNAL_AUDIO":
                return !PermissionManager.needRequestPermission(context, Manifest.permission.READ_MEDIA_AUDIO);
            case "xunmeng.permission.READ_EXTERNAL_IMAGES_AND_VIDEO":
                // The images-and-video selector checks READ_MEDIA_IMAGES and READ_MEDIA_VIDEO but
                // not audio.
                return !PermissionManager.needRequestPermission(context, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
            case "xunmeng.permission.READ_EXTERNAL_ALL":
                return !PermissionManager.needRequestPermission(context, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        }
        return false;
    }

    private static void requestReadMediaPermission(String pageId, String ironVoc1, String ironVoc2, PermissionManager.CallBack callBack, PermissionManager.ResultCallBack resultCallBack,  boolean force, @ReadStoragePerType String permission) {
        // Below API 33 this uses the legacy pair with type 5 even though compileSdk is 33+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PermissionManager.requestPermissions(pageId, ironVoc1, ironVoc2, null, callBack, resultCallBack, 5, force, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
        // On API 33+, a null selector, like an unrecognised one in the switch, returns without
        // requesting anything or invoking any callback.
        if (permission == null) {
            return;
        }

        // Each selector carries its own permission type: 10 for audio, 9 for images and video, and
        // 11 for all three.
        switch (permission){
            case "xunmeng.permission.READ_EXTERNAL_AUDIO":
                PermissionManager.requestPermissions(pageId, ironVoc1, ironVoc2, null, callBack, resultCallBack, 10, force, Manifest.permission.READ_MEDIA_AUDIO);
                break;
            case "xunmeng.permission.READ_EXTERNAL_IMAGES_AND_VIDEO":
                PermissionManager.requestPermissions(pageId, ironVoc1, ironVoc2, null, callBack, resultCallBack, 9, force, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
                break;
            case "xunmeng.permission.READ_EXTERNAL_ALL":
                PermissionManager.requestPermissions(pageId, ironVoc1, ironVoc2, null, callBack, resultCallBack, 11, force, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
                break;
        }
    }

    private static void requestMediaPermissions(PermissionManager.CallBack callBack) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PermissionManager.requestPermissions(callBack, 5, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            // Type 11 with all three media permissions matches the all-media branch of
            // requestReadMediaPermission.
            PermissionManager.requestPermissions(callBack, 11, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        }
    }

    /**
     * A null callback makes this a no-op; both callers use it only on the below-M shortcut, always
     * with true.
     */
    private static void invokeCallBack(PermissionManager.CallBack callBack, boolean isSuccess) {
        if (callBack != null) {
            if (isSuccess) {
                callBack.onSuccessCallBack();
            } else {
                callBack.onFailedCallBack();
            }
        }
    }

    /**
     * Source-retention marker on selector parameters; it declares no allowed values, so the
     * compiler enforces nothing and any string can be passed.
     */
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReadStoragePerType {
    }
}
