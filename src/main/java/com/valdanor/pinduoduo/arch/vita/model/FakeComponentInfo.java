/*
 * Mutable pair of a component's unique name and version. Both are set in the constructor and can
 * be replaced through setters. No equality or validation is defined, so two instances are equal
 * only by identity.
 */
package com.valdanor.pinduoduo.arch.vita.model;

public class FakeComponentInfo {
    private String uniqueName;
    private String version;

    public FakeComponentInfo(String uniqueName, String version) {
        this.uniqueName = uniqueName;
        this.version = version;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
