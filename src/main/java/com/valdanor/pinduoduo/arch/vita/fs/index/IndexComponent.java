/*
 * Mutable record pairing a component key with its version and build number, the value type handed
 * out by IndexComponentManager.
 */
package com.valdanor.pinduoduo.arch.vita.fs.index;

public class IndexComponent {
    protected String compKey;
    protected String version;

    // 每一次构建的包版本号
    protected String buildNo;

    /**
     * The key arrives as comKey and is stored in compKey; none of the three values is checked for
     * null.
     */
    public IndexComponent(String comKey, String version, String buildNo) {
        this.compKey = comKey;
        this.version = version;
        this.buildNo = buildNo;
    }

    public String getCompKey() {
        return compKey;
    }

    public void setCompKey(String compKey) {
        this.compKey = compKey;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(String buildNo) {
        this.buildNo = buildNo;
    }
}
