/*
 * Holds a component's id, version and the file paths from its manifest's KEEP section, as built by
 * ManifestCache.
 */
package com.valdanor.pinduoduo.arch.vita.fs.manifest;

import java.util.Collection;

// 清单入口，流程中可以从这里获取对应的清单信息
public class ComponentManifest {
    private final String compId;
    private final String version;
    private final Collection<String> files;

    public ComponentManifest(String compId, String version, Collection<String> files) {
        this.compId = compId;
        this.version = version;
        // The collection is stored and later returned exactly as passed, with no copy taken.
        this.files = files;
    }

    public String getCompId() {
        return compId;
    }

    public String getVersion() {
        return version;
    }

    public Collection<String> getFiles() {
        return files;
    }
}
