/*
 * Value key pairing a component id with a version for hash-based lookups; the constructor stores
 * whatever it is given without checks.
 */
package com.valdanor.pinduoduo.arch.vita.component;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class ComponentKey {
    protected String compId;
    protected String version;

    public ComponentKey(String compId, String version) {
        this.compId = compId;
        this.version = version;
    }

    public String getCompId() {
        return compId;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ComponentKey key = (ComponentKey) o;

        if (!SafeCollections.safeEquals(compId, (Object) key.compId)) {
            return false;
        }
        return SafeCollections.safeEquals(version, (Object) key.version);
    }

    @Override
    public int hashCode() {
        int result = SafeCollections.safeHashCode(compId);
        result = 31 * result + SafeCollections.safeHashCode(version);
        return result;
    }
}
