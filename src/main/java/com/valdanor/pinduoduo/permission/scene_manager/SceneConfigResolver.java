/*
 * Turns a scene request into display text from ScenePermissionConfig. A non-empty raw scene value
 * is looked up as a sub-scene alias. Otherwise the text comes from the sub-scene of the permission
 * group that matches the requested permissions. A failed lookup on the chosen path gives null; it
 * never falls back to the other path.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.List;

public class SceneConfigResolver {

    public static String resolveSceneValue(String rawSceneValue, String requestId, String[] needPermissions, String cacheValue) {
        if (!TextUtils.isEmpty(rawSceneValue)) {
            if (TextUtils.isEmpty(requestId)) {
                return null;
            }
            String alias = ScenePermissionConfig.getInstance().getPermissionTitle(rawSceneValue, requestId);
            if (!TextUtils.isEmpty(alias)) {
                return alias;
            }
        } else if (needPermissions != null && needPermissions.length != 0) {
            if (cacheValue == null) {
                return null;
            }
            List<String> configResult = ScenePermissionConfig.getInstance().getGroupForScene(needPermissions, cacheValue);
            // getGroupForScene gives either [title, content, sub-scene text] or an empty list, so
            // only a full three-item result whose third item is non-empty is returned.
            if (SafeCollections.size(configResult) == 3 &&
                !TextUtils.isEmpty(SafeCollections.getAt(configResult, 2))) {
                return SafeCollections.getAt(configResult, 2);
            }
        }
        return null;
    }
}
