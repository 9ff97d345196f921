package com.melvetor.android.common.build;

/**
 * A native library shipped with this build: its name, versions, md5 and the component that
 * updates it.
 */
public class SoBuildInfo {
    public final String virtualVersion;
    public final String soName;
    public final String compatVersion;
    public final String md5;
    public final String version;
    public final String uniqueName;
    public final int soBuildType;

    public SoBuildInfo(String virtualVersion, String soName, String compatVersion, String md5, String version, String uniqueName, int soBuildType) {
        this.virtualVersion = virtualVersion;
        this.soName = soName;
        this.compatVersion = compatVersion;
        this.md5 = md5;
        this.version = version;
        this.uniqueName = uniqueName;
        this.soBuildType = soBuildType;
    }

    @Override
    public String toString() {
        return "SoBuildInfo{soName='" + soName + "', version='" + version + "', virtualVersion='" + virtualVersion
                + "', uniqueName='" + uniqueName + "', soBuildType=" + soBuildType + '}';
    }
}
