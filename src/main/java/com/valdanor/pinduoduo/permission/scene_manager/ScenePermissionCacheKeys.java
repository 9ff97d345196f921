/*
 * Holds the shared multi-process key-value store for sub-scene switch states and builds the keys
 * used in it.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

class ScenePermissionCacheKeys {
    static final MmkvSharedPreferences cacheStore;

    static {
        MmkvSharedPreferences store = new MmkvFactory.MmkvBuilder(ConfigType.HX, "scene_permission").enableNamespace().
                setProcessMode(MmkvFactory.ProcessMode.multiProcess).build();
        cacheStore = store;
    }

    /**
     * For scene "camera" and pid "scan" the key is scene_permission_camera_scan.
     * buildPermissionKey("camera") drops the suffix and gives scene_permission_camera.
     */
    static String buildSceneKey(String scene, String pid) {
        return "scene_permission_" + scene + "_" + pid;
    }

    static String buildPermissionKey(String packageName) {
        return "scene_permission_" + packageName;
    }

}
