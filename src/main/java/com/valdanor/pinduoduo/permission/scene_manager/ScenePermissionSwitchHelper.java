/*
 * Reads and writes per-sub-scene switch states in the shared store, falling back to each group's
 * configured default when nothing is stored. Ids in the ignore list share one switch per id across
 * all of their sub-scenes.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;

/**
 * 读写场景权限子开关状态的工具类
 */
public class ScenePermissionSwitchHelper {

    private static final String TAG = "Pdd.ScenePermissionSwitchHelper";

    // 开关只按权限 id 存储、不区分子场景的权限列表
    private static List<String> ignoredPermissionList;
    /**
     * 写入子场景开关状态，与当前值一致时不写入
     * @param status 开关状态
     * @param identifier 权限 id
     * @param index 子场景
     */
    static void setPermCacheEnable(boolean status, String identifier, String index) {
        // Writes only when the new value differs from the effective one. Setting a switch to its
        // default while it is unset stores nothing, so it keeps following the configured default.
        if (status != isPermCacheEnable(identifier, index)) {
            String subKey;
            if (isIgnoredPermission(identifier)) {
                subKey = ScenePermissionCacheKeys.buildPermissionKey(identifier);
            } else {
                subKey = ScenePermissionCacheKeys.buildSceneKey(identifier, index);
            }
            ScenePermissionCacheKeys.cacheStore.putBoolean(subKey, status);
        }

    }

    private static boolean isIgnoredPermission(String identifier) {
        // The ignore list is parsed from its own config key on first use and then kept.
        if (ignoredPermissionList == null) {
            ignoredPermissionList = JSONFormatUtils.fromJson2List(
                    ConfigServiceProxy.getInstance().getConfiguration(
                            "permission.ignore_scene_permissions", "[\"read_clipboard\"]"),String.class);
        }
        return ignoredPermissionList.contains(identifier);
    }

    /**
     * 得到子场景的开关状态，未写入时取配置的默认值
     * @param identifier 权限 id
     * @param index 子场景
     * @return 是否开启了子场景开关
     */
    public static boolean isPermCacheEnable(String identifier, String index) {
        String durableKey = ScenePermissionCacheKeys.buildPermissionKey(identifier);
        String sessionKey = ScenePermissionCacheKeys.buildSceneKey(identifier, index);
        // An ignored id reads its single per-id key whatever the sub-scene. Other ids read the
        // per-sub-scene key, for example scene_permission_camera_scan.
        String key = isIgnoredPermission(identifier) ? durableKey : sessionKey;


        boolean enabled = ScenePermissionCacheKeys.cacheStore.
                getBoolean(key, ScenePermissionConfig.getInstance().isSceneSwitchOn(identifier));
        Logger2.info(TAG, "isPermCacheEnable.permissionId:%s,enable:%s", identifier, enabled);
        return enabled;
    }

}
