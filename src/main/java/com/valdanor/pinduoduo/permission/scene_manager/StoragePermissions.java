/*
 * Holds a storage permission request: a scene, an explicit permission list and read/write storage
 * flags. getPermissions prefers the flags, turning them into concrete permissions through
 * permissionsFor, which PermissionRequestBuilder also calls. permissionsFor picks by the app's
 * target SDK from AppBuildInfo, the device's Build.VERSION.SDK_INT (R is 30, TIRAMISU is 33) and,
 * on some branches, an AbTestManager switch. hasContext lets callers tell an intentionally empty
 * result from missing input.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.Manifest;
import android.os.Build;

import com.melvetor.android.common.build.AppBuildInfo;
import com.valdanor.core.abtest.AbTestManager;

public class StoragePermissions {

    /**
     * Only stored and returned through getScene.
     */
    private String scene;

    /**
     * An empty array by default, and ignored whenever a storage flag is set.
     */
    private String[] permissions = new String[0];

    private boolean readStorage;

    private boolean writeStorage;

    public StoragePermissions scene(String scene) {
        this.scene = scene;
        return this;
    }

    public StoragePermissions permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * 读存储权限指 android 13 以下的 READ_EXTERNAL_STORAGE 权限和 android 13 的 READ_MEDIA_IMAGES READ_MEDIA_VIDEO 权限
     */
    public StoragePermissions readStorage() {
        this.readStorage = true;
        return this;
    }

    /**
     * 写存储权限指 android 11 以下的 WRITE_EXTERNAL_STORAGE 权限
     */
    public StoragePermissions writeStorage() {
        this.writeStorage = true;
        return this;
    }


    boolean isWriteStorage() {
        return writeStorage;
    }

    public static StoragePermissions build() {
        return new StoragePermissions();
    }

    String getScene() {
        return scene;
    }

    /**
     * True when a storage flag was set: then an empty permission list means nothing needs asking
     * on this device (write storage from Android 11 on), not a missing input.
     */
    boolean hasContext() {
        return readStorage || writeStorage;
    }

    /**
     * Flags override the list: readStorage() plus permissions(CAMERA) returns storage permissions
     * only.
     */
    String[] getPermissions() {
        if (readStorage || writeStorage) {
            return permissionsFor(readStorage, writeStorage);
        }
        return permissions;
    }

    // chooses by both the app's target SDK and the device's SDK
    static String[] permissionsFor(boolean readStorage, boolean writeStorage) {
        // Both flags. A target below 30 gets READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE on
        // every device.
        if (readStorage && writeStorage) {
            if (AppBuildInfo.targetSdkVersion < Build.VERSION_CODES.R) {
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else if (AppBuildInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (AbTestManager.getBoolean("ab_permission_adapter_system_album_downgrade_target_version_6830", true)) {
                        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                    }
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                } else {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            } else {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
            }
        } else if (readStorage) {
            // Read only. Example: target 31 on a device at 33 with the switch on gives three
            // permissions; with the switch off it falls through to READ_EXTERNAL_STORAGE, as does
            // every target below 30.
            if (AppBuildInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                } else {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                }
            } else if (AppBuildInfo.targetSdkVersion >= Build.VERSION_CODES.R) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && AbTestManager.getBoolean("ab_permission_adapter_system_album_downgrade_target_version_6830", true)) {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                }
            }
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else if (writeStorage) {
            // Write only. From target 30 on a device at 30 or newer, the result is an empty array,
            // the case hasContext marks as intended.
            if (AppBuildInfo.targetSdkVersion < Build.VERSION_CODES.R) {
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                return new String[]{};
            }
        }
        // Reached only when both flags are false; getPermissions here and in
        // PermissionRequestBuilder never call with both false.
        return new String[0];
    }
}
