package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Where and how native asks the GSLB scheduler, with the ban rules for its answers.
 */
public class StGslbConfig {
    public HashMap<String, String> headers;
    public String scheme;
    public String[] defaultIps;
    public String[] backupIps;
    public int retryCount;
    public int version;
    public String path;
    public StNovaTTLInfo ttlInfo;
    public StBannerConfig ipBanConfig;
    public StBannerConfig portBanConfig;
    public StBannerConfig hostBanConfig;
    public int ipStackPolicy;
    public boolean closeGslb;

    public StGslbConfig(HashMap<String, String> headers, String scheme, String[] defaultIps, String[] backupIps,
                        int retryCount, int version, String path, StNovaTTLInfo ttlInfo, StBannerConfig ipBanConfig,
                        StBannerConfig portBanConfig, StBannerConfig hostBanConfig, int ipStackPolicy, boolean closeGslb) {
        this.headers = headers;
        this.scheme = scheme;
        this.defaultIps = defaultIps;
        this.backupIps = backupIps;
        this.retryCount = retryCount;
        this.version = version;
        this.path = path;
        this.ttlInfo = ttlInfo;
        this.ipBanConfig = ipBanConfig;
        this.portBanConfig = portBanConfig;
        this.hostBanConfig = hostBanConfig;
        this.ipStackPolicy = ipStackPolicy;
        this.closeGslb = closeGslb;
    }

    @Override
    public String toString() {
        return "StGslbConfig{scheme='" + scheme + "', defaultIps=" + Arrays.toString(defaultIps) + ", backupIps="
                + Arrays.toString(backupIps) + ", path='" + path + "', version=" + version + ", closeGslb=" + closeGslb + '}';
    }
}
