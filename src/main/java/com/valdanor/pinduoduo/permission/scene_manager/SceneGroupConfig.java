package com.valdanor.pinduoduo.permission.scene_manager;

import java.util.List;
import java.util.Map;

/**
 * A permission group of the common scene config: its permissions, the explanation title and
 * content, and the text per sub-scene key.
 */
public class SceneGroupConfig {
    public final List<String> permissions;
    public final String title;
    public final String content;
    public final Map<String, String> subScenes;

    public SceneGroupConfig(List<String> permissions, String title, String content, Map<String, String> subScenes) {
        this.permissions = permissions;
        this.title = title;
        this.content = content;
        this.subScenes = subScenes;
    }
}
