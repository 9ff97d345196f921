package com.valdanor.pinduoduo.permission.scene_manager;

import java.util.List;

/**
 * Remote scene-permission config as parsed by JSONFormatUtils (Gson): permission groups with
 * their sub-scene rules, and the business scenes each sub-scene covers.
 */
public class PermissionConfigJson {
    public List<SceneConfigItem> sceneConfigs;
    public List<GroupConfigItem> groups;

    public static class SceneConfigItem {
        public String id;
        public int minSdk;
        public boolean defaultEnable;
        public String title;
        public String content;
        public List<VersionRuleItem> permissions;
        public List<PermissionRuleItem> rules;
    }

    public static class PermissionRuleItem {
        public String key;
        public String text;
        public List<String> manufacturers;
    }

    public static class GroupConfigItem {
        public String key;
        public List<String> scenes;
    }

    public static class VersionRuleItem {
        public String permission;
        public int minSdk;
        public int maxSdk;
    }
}
