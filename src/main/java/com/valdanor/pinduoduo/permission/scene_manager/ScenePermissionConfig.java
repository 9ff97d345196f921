/*
 * Parses remote configuration once, when the lazily created singleton is first used, into lookup
 * maps. The maps link permission groups, the runtime permissions in each group, each group's
 * sub-scenes, and the business scenes each sub-scene allows. Before entering the maps, permissions
 * are filtered by OS and compile SDK, and sub-scene rules by device manufacturer. Apart from the
 * lazily loaded list of common groups used for display text, no method changes this state after
 * construction, so later config changes are not seen.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 读取远程配置，解析权限组、子场景与业务场景之间的对应关系。
 */
public class ScenePermissionConfig {

    /**
     * Prefix for each group's AB key; group camera reads ab_scene_permission_camera.
     */
    private String abScenePrefix;

    /**
     * Every permission kept after OS filtering, across all groups. A permission listed in two
     * groups appears twice.
     */
    private List<String> allManagedPermissions;

    /**
     * Maps group id to its OS-filtered runtime permissions.
     */
    private Map<String, List<String>> groupPermissionLists;

    /**
     * Maps "group id, underscore, sub-scene key" to that sub-scene's rule text.
     */
    private Map<String, String> aliasMap;

    /**
     * Maps group id to its sub-scene keys, keeping only keys whose manufacturer list matches this
     * device.
     */
    private Map<String, List<String>> sceneToPermissions;

    /**
     * Maps sub-scene key to the business scenes it covers, taken from the top-level groups list.
     */
    private Map<String, List<String>> groupPermissionNames;

    /**
     * Maps group id to the combined business scenes of all its sub-scenes. Groups with none are
     * absent.
     */
    private Map<String, List<String>> sceneAllowedGroups;

    /**
     * Maps group id to a two-item list of title and content.
     */
    private Map<String, List<String>> scenePageInfo;

    /**
     * Maps group id to its AB value, which defaults to true when the experiment gives none.
     */
    private Map<String, Boolean> abSwitchStates;

    private static volatile ScenePermissionConfig instance;

    /**
     * Common permission groups, loaded on the first getGroupForScene call and kept afterwards,
     * even when the list is empty.
     */
    private List<SceneGroupConfig> permissionGroups;

    private String sceneConfigKey;

    private String commonConfigKey;

    /**
     * Maps group id to its configured default switch state, used when the user has no stored
     * switch value.
     */
    private Map<String, Boolean> out;

    private List<String> ignoredPermissions;

    private String bizConfigKey;

    private String defaultSceneName;
    private ScenePermissionConfig() {
        sceneConfigKey = "permission.scene_permission_config";
        defaultSceneName = "default_scene";
        commonConfigKey = "permission.common_permission_config";

        bizConfigKey = "permission.biz_permission_config";
        abScenePrefix = "ab_scene_permission_";
        allManagedPermissions = new ArrayList<>();


        sceneToPermissions = new HashMap<>();
        groupPermissionNames = new HashMap<>();
        sceneAllowedGroups = new HashMap<>();
        groupPermissionLists = new HashMap<>();
        aliasMap = new HashMap<>();
        scenePageInfo = new HashMap<>();
        abSwitchStates = new HashMap<>();
        out = new HashMap<>();
        ignoredPermissions = new ArrayList<>();
        String sceneConfigJson = ConfigServiceProxy.getInstance().getConfiguration(sceneConfigKey, "");
        if (sceneConfigJson != null && !TextUtils.isEmpty(sceneConfigJson)) {
            PermissionConfigJson config = JSONFormatUtils.fromJson(sceneConfigJson, PermissionConfigJson.class);
            if (config != null) {
                if (config.sceneConfigs != null) {
                    Iterator<PermissionConfigJson.SceneConfigItem> itemIterator = SafeCollections.iterator(config.sceneConfigs);
                    while (itemIterator.hasNext()) {
                        PermissionConfigJson.SceneConfigItem item = itemIterator.next();
                        if (item != null && !TextUtils.isEmpty(item.id)) {
                            // A minSdk of 0 means no lower bound. A group above the device SDK is
                            // left out of every map here, so its permissions are not added to the
                            // managed list from it.
                            if (item.minSdk == 0 || Build.VERSION.SDK_INT >= item.minSdk) {
                                SafeCollections.put(out, item.id, Boolean.valueOf(item.defaultEnable));
                                SafeCollections.put(abSwitchStates, item.id, Boolean.valueOf(AbTestManager.getBoolean(abScenePrefix + item.id, true)));
                                SafeCollections.put(scenePageInfo, item.id, Arrays.asList(item.title, item.content));
                                if (item.permissions != null) {
                                    List<String> versionCtrlPerms = filterByOsVersion(item.permissions);
                                    SafeCollections.put(groupPermissionLists, item.id, versionCtrlPerms);
                                    allManagedPermissions.addAll(versionCtrlPerms);
                                }
                                List<String> permissions = new ArrayList<>();
                                // Sub-scene rules are read only when the top-level groups list
                                // exists. Without it, the group gets no sub-scene keys, aliases or
                                // allowed business scenes.
                                if (item.rules != null && config.groups != null) {
                                    List<String> groupList = new ArrayList<>(SafeCollections.size(item.rules));
                                    Iterator<PermissionConfigJson.PermissionRuleItem> ruleIterator = SafeCollections.iterator(item.rules);
                                    while (ruleIterator.hasNext()) {
                                        PermissionConfigJson.PermissionRuleItem rule = ruleIterator.next();
                                        // A rule with an empty or missing manufacturer list
                                        // applies on every device.
                                        if (rule != null && isManufacturerMatched(rule.manufacturers)) {
                                            SafeCollections.put(aliasMap, item.id + "_" + rule.key, rule.text);
                                            groupList.add(rule.key);
                                        }
                                    }

                                    // 权限组 id => 子场景 key 列表
                                    SafeCollections.put(sceneToPermissions, item.id, groupList);
                                    // Example: group camera with rule keys scan and live, where
                                    // the groups list gives scan business scenes a and b and gives
                                    // live scene c, ends with allowed scenes [a, b, c]. A key
                                    // listed twice in groups adds its scenes twice.
                                    Iterator<String> groupIterator = SafeCollections.iterator(groupList);
                                    while (groupIterator.hasNext()) {
                                        String group = groupIterator.next();
                                        if (!TextUtils.isEmpty(group)) {
                                            Iterator<PermissionConfigJson.GroupConfigItem> groupConfigIterator = SafeCollections.iterator(config.groups);
                                            while (groupConfigIterator.hasNext()) {
                                                PermissionConfigJson.GroupConfigItem g = groupConfigIterator.next();
                                                if (g != null && TextUtils.equals(group, g.key)) {
                                                    if (g.scenes != null) {
                                                        // 汇总各子场景对应的业务场景
                                                        permissions.addAll(g.scenes);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if (!permissions.isEmpty()) {
                                    // 权限组 id => 允许的业务场景
                                    SafeCollections.put(sceneAllowedGroups, item.id, permissions);
                                }
                            }
                        }
                    }
                }



                // Unlike the loop above, this map takes every group entry, not only the keys
                // reached through a kept rule.
                if (config.groups != null) {
                    Iterator<PermissionConfigJson.GroupConfigItem> groupItemIterator = SafeCollections.iterator(config.groups);
                    while (groupItemIterator.hasNext()) {
                        PermissionConfigJson.GroupConfigItem groupItem = groupItemIterator.next();

                        SafeCollections.put(groupPermissionNames, groupItem.key, groupItem.scenes);
                    }
                }
            }
        }
        // Without this setting, the default list holds read_clipboard.
        String ignoredPermissionJson =
                ConfigServiceProxy.getInstance().getConfiguration(bizConfigKey, "[\"read_clipboard\"]");
        if (!TextUtils.isEmpty(ignoredPermissionJson)) {
            ignoredPermissions.addAll(JSONFormatUtils.fromJson2List(ignoredPermissionJson, String.class));
        }
    }

    /**
     * Double-checked locking on the volatile field builds the config once per process.
     */
    public static ScenePermissionConfig getInstance() {
        if (instance == null) {
            synchronized (ScenePermissionConfig.class) {
                if (instance == null) {
                    instance = new ScenePermissionConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Compares Build.MANUFACTURER with each entry, ignoring case.
     */
    private boolean isManufacturerMatched(List<String> manufacturers) {
        if (manufacturers == null || manufacturers.isEmpty()) {
            return true;
        } else {
            Iterator<String> manufacturerIterator = SafeCollections.iterator(manufacturers);
            while (manufacturerIterator.hasNext()) {
                String manufacturer = manufacturerIterator.next();
                if (SafeCollections.equalsIgnoreCase(Build.MANUFACTURER, manufacturer)) {
                    return true;
                }
            }
            return false;
        }
    }

    boolean isManagedPermission(String perm) {
        return allManagedPermissions.contains(perm);
    }


    /**
     * Returns whether the permissions span more than one group, plus the first group found in
     * array order. Example: CAMERA in group a and RECORD_AUDIO in group b gives (true, a). Repeats
     * of one group count once, and no known permission gives (false, null).
     */
    Pair<Boolean, String> resolveGroupAndFlag(String[] perms) {
        List<String> groupList = new ArrayList<>();
        String firstGroup = null;
        for (String perm : perms) {
            if (perm != null) {
                String group = findGroupOfPermission(perm);

                if (group != null && !groupList.contains(group)) {
                    groupList.add(group);

                    if (firstGroup == null) {
                        firstGroup = group;
                    }
                }
            }
        }
        return new Pair<>(SafeCollections.size(groupList) > 1, firstGroup);
    }

    /**
     * Looks up the allowed business scenes of the group passed second and checks that the value
     * passed first is among them. An unknown group gives false.
     */
    boolean isSceneAllowed(String perm, String scene) {
        List<String> allowList = SafeCollections.get(sceneAllowedGroups, scene);
        return allowList != null && allowList.contains(perm);
    }

    /**
     * False when the permission has no group or its group has no stored AB value.
     */
    boolean isPermissionSwitchOn(String perm) {
        String group = findGroupOfPermission(perm);
        if (group == null) return false;
        Boolean isSwitchOn = SafeCollections.get(abSwitchStates, group);
        return isSwitchOn != null && NullUnboxGuard.booleanValue(isSwitchOn);
    }

    /**
     * 根据权限名获得所属权限组
     *
     * @param scene 权限名
     * @return 组 ID
     */
    String findGroupOfPermission(String scene) {
        // Returns the first group, in HashMap iteration order, whose list holds the permission. A
        // permission listed in two groups may therefore map to either one.
        for (String group : groupPermissionLists.keySet()) {
            List<String> sceneList = SafeCollections.get(groupPermissionLists, group);
            if (sceneList != null) {
                Iterator<String> sceneIterator = SafeCollections.iterator(sceneList);
                while (sceneIterator.hasNext()) {
                    if (TextUtils.equals(sceneIterator.next(), scene)) {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The index is a group id, and an unknown group reads as off.
     */
    boolean isSceneSwitchOn(String index) {
        Boolean status = SafeCollections.get(out, index);
        return status != null && NullUnboxGuard.booleanValue(status);
    }

    /**
     * Uses the same key format as aliasMap; a missing entry gives null.
     */
    String getPermissionTitle(String index, String perm) {
        return SafeCollections.get(aliasMap, index + "_" + perm);
    }

    /**
     * Returns the first sub-scene of the group, in rule order, whose business-scene list contains
     * the given business scene. A null or empty scene gives null.
     */
    String findSceneForPermission(String index, String perm) {
        if (perm != null && !TextUtils.isEmpty(perm)) {
            Iterator<String> pidIterator = SafeCollections.iterator(getGroupPermissions(index));
            while (pidIterator.hasNext()) {
                String pid = pidIterator.next();
                if (pid != null) {
                    List<String> permList = SafeCollections.get(groupPermissionNames, pid);
                    if (permList != null && permList.contains(perm)) {
                        return pid;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Runs the same search as findSceneForPermission but collects every matching sub-scene, in
     * rule order. An unknown group gives an empty list.
     */
    List<String> findAllScenesForPermission(String index, String perm) {
        List<String> scenes = new ArrayList<>();
        Iterator<String> sceneIterator = SafeCollections.iterator(getGroupPermissions(index));
        while (sceneIterator.hasNext()) {
            String scene = sceneIterator.next();
            if (scene != null) {
                List<String> handlerList = SafeCollections.get(groupPermissionNames, scene);
                if (handlerList != null && handlerList.contains(perm)) {
                    scenes.add(scene);
                }
            }
        }
        return scenes;
    }

    /**
     * True only when at least two sub-scenes of the group list the business scene.
     */
    boolean isPermissionInMultipleScenes(String index, String perm) {
        if (index == null) return false;
        int cnt = 0;
        Iterator<String> pidIterator = SafeCollections.iterator(getGroupPermissions(index));
        while (pidIterator.hasNext()) {
            String pid = pidIterator.next();
            if (pid != null) {
                List<String> permList = SafeCollections.get(groupPermissionNames, pid);
                if (permList != null && permList.contains(perm)) {
                    cnt += 1;
                }
            }
        }
        return cnt > 1;
    }

    /**
     * An unknown group gives a new empty list.
     */
    List<String> getGroupPermissions(String index) {
        List<String> groups = SafeCollections.get(sceneToPermissions, index);
        if (groups == null) return new ArrayList<>();
        return groups;
    }

    List<String> getSceneInfo(String index) {
        List<String> pairList = SafeCollections.get(scenePageInfo, index);
        if (pairList == null) return new ArrayList<>();
        return pairList;
    }

    /**
     * Returns [title, content, sub-scene text] for display, or an empty list when nothing matches.
     */
    List<String> getGroupForScene(String[] perms, String scene) {
        if (permissionGroups == null) {
            permissionGroups = loadPermissionGroups();
        }
        // An empty loaded list stays cached, so this returns at once on every later call.
        if (permissionGroups.isEmpty()) return new ArrayList<>();

        String fallbackScene = null;
        SceneGroupConfig selectedGroup = null;

        // The inner loop stops at the first group that holds a permission, but the outer loop
        // keeps going. The last permission that belongs to any group therefore picks the group.
        for (String perm : perms) {
            Iterator<SceneGroupConfig> groupIterator = SafeCollections.iterator(permissionGroups);
            while (groupIterator.hasNext()) {
                SceneGroupConfig group = groupIterator.next();
                if (group.permissions.contains(perm)) {
                    selectedGroup = group;
                    break;
                }
            }
        }

        if (selectedGroup != null && !selectedGroup.subScenes.isEmpty()) {
            // An exact scene key returns at once. The default_scene entry is used only when no key
            // matched, whatever the HashMap order.
            for (String sceneKey : selectedGroup.subScenes.keySet()) {
                if (sceneKey == null) continue;
                if (TextUtils.equals(sceneKey, defaultSceneName)) {
                    fallbackScene = sceneKey;
                }
                if (TextUtils.equals(sceneKey, scene)) {
                    return Arrays.asList(selectedGroup.title, selectedGroup.content, SafeCollections.get(selectedGroup.subScenes, sceneKey));
                }
            }
            if (fallbackScene != null) {
                return Arrays.asList(selectedGroup.title, selectedGroup.content, SafeCollections.get(selectedGroup.subScenes, fallbackScene));
            }
            return new ArrayList<>();
        }

        return new ArrayList<>();
    }

    /**
     * Unlike the constructor, this parse applies no minSdk or manufacturer filter. It skips items
     * missing a title, content, permissions or rules, and skips rules without a key or text.
     */
    List<SceneGroupConfig> loadPermissionGroups() {
        String configJson = ConfigServiceProxy.getInstance().getConfiguration(commonConfigKey, "");
        if (TextUtils.isEmpty(configJson)) {
            return new ArrayList<>();
        }
        List<PermissionConfigJson.SceneConfigItem> items =
                JSONFormatUtils.fromJson2List(configJson, PermissionConfigJson.SceneConfigItem.class);
        if (items.isEmpty()) return new ArrayList<>();
        List<SceneGroupConfig> groups = new ArrayList<>();

        Iterator<PermissionConfigJson.SceneConfigItem> itemIterator = SafeCollections.iterator(items);
        while (itemIterator.hasNext()) {
            PermissionConfigJson.SceneConfigItem item = itemIterator.next();
            if (item == null || item.title == null || TextUtils.isEmpty(item.title)) {
                continue;
            }
            if (item.content == null || TextUtils.isEmpty(item.content)) {
                continue;
            }
            if (item.permissions == null || item.permissions.isEmpty()) {
                continue;
            }
            if (item.rules == null || item.rules.isEmpty()) {
                continue;
            }
            List<String> perms = filterByOsVersion(item.permissions);
            Map<String, String> subScenes = new HashMap<>();

            Iterator<PermissionConfigJson.PermissionRuleItem> ruleIterator = SafeCollections.iterator(item.rules);
            while (ruleIterator.hasNext()) {
                PermissionConfigJson.PermissionRuleItem rule = ruleIterator.next();
                if (rule == null || rule.key == null || TextUtils.isEmpty(rule.text)) {
                    continue;
                }
                SafeCollections.put(subScenes, rule.key, rule.text);
            }
            groups.add(new SceneGroupConfig(perms, item.title, item.content, subScenes));
        }

        return groups;
    }

    /**
     * Each entry is kept by its bounds. With both 0, it is always kept. With only minSdk set,
     * compile SDK and device SDK must both reach it. With only maxSdk set, either one being at
     * most maxSdk is enough. With both set, both must reach minSdk and either must be at most
     * maxSdk. Example: maxSdk 32, minSdk 0, compile SDK 33 and device SDK 30 keep the permission,
     * because 30 is at most 32.
     */
    List<String> filterByOsVersion(List<PermissionConfigJson.VersionRuleItem> versions) {
        List<String> permissions = new ArrayList<>();
        Iterator<PermissionConfigJson.VersionRuleItem> versionIterator = SafeCollections.iterator(versions);
        while (versionIterator.hasNext()) {
            PermissionConfigJson.VersionRuleItem version = versionIterator.next();
            if (version.maxSdk == 0) {
                if (version.minSdk != 0) {
                    if (AppBuildConfig.compileSdk >= version.minSdk && Build.VERSION.SDK_INT >= version.minSdk) {
                        permissions.add(version.permission);
                    }
                }else {
                    permissions.add(version.permission);
                }
            }else if (version.minSdk == 0) {
                if (AppBuildConfig.compileSdk <= version.maxSdk) {
                    permissions.add(version.permission);
                }else {
                    if (Build.VERSION.SDK_INT <= version.maxSdk) {
                        permissions.add(version.permission);
                    }
                }
            }else {
                if (AppBuildConfig.compileSdk >= version.minSdk && Build.VERSION.SDK_INT >= version.minSdk
                        && (AppBuildConfig.compileSdk <= version.maxSdk || Build.VERSION.SDK_INT <= version.maxSdk)) {
                    permissions.add(version.permission);
                }
            }
        }
        return permissions;
    }
}
