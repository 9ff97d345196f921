/*
 * Serializable record of whether a component at a given version was visited, plus a per-resource
 * map of visited flags. Plain getters and setters without validation. toString prints every field
 * for logging.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 组件资源访问信息
 *
 */
public class CompResourceVisitInfo implements Serializable {
    private String compId;

    private boolean isVisited;

    private String version;

    private Map<String, Boolean> resourceVisitInfo;

    public String getCompId() {
        return compId;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public boolean isVisited() {
        return isVisited;
    }

    public void setVisited(boolean visited) {
        isVisited = visited;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the stored map itself rather than a copy, so a caller's changes show up in this
     * object. It is null until setResourceVisitInfo is called.
     */
    public Map<String, Boolean> getResourceVisitInfo() {
        return resourceVisitInfo;
    }

    public void setResourceVisitInfo(Map<String, Boolean> resourceVisitInfo) {
        this.resourceVisitInfo = resourceVisitInfo;
    }

    @Override
    public String toString() {
        return "CompResourceVisitInfo{" +
                "compId='" + compId + '\'' +
                ", isVisited=" + isVisited +
                ", version='" + version + '\'' +
                ", resourceVisitInfo=" + resourceVisitInfo +
                '}';
    }
}
