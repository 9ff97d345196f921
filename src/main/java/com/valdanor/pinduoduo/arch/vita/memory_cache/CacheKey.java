package com.valdanor.pinduoduo.arch.vita.memory_cache;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * Key of a cached file: component id, component version and the file's path in the component.
 */
public class CacheKey {
    private final String compId;
    private final String compVersion;
    private final String relativePath;

    public CacheKey(String compId, String compVersion, String relativePath) {
        this.compId = compId;
        this.compVersion = compVersion;
        this.relativePath = relativePath;
    }

    public String getCompId() {
        return compId;
    }

    public String getCompVersion() {
        return compVersion;
    }

    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        return SafeCollections.safeEquals(compId, (Object) other.compId)
                && SafeCollections.safeEquals(compVersion, (Object) other.compVersion)
                && SafeCollections.safeEquals(relativePath, (Object) other.relativePath);
    }

    @Override
    public int hashCode() {
        int result = SafeCollections.safeHashCode(compId);
        result = 31 * result + SafeCollections.safeHashCode(compVersion);
        return 31 * result + SafeCollections.safeHashCode(relativePath);
    }

    @Override
    public String toString() {
        return compId + ":" + compVersion + "/" + relativePath;
    }
}
