package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * Everything native needs to set up nova (GSLB, HTTP-DNS, ban rules) for this app and process.
 */
public class StNovaSetupConfig {
    public StGslbConfig gslbConfig;
    public boolean isDebug;
    public boolean isTest;
    public String filesDir;
    public String processName;
    public int appId;
    public String extraInfo;
    public int os;
    public String appVersion;
    public String pddId;
    public boolean enableHttpDns;
    public StHttpDnsConfig httpDnsConfig;
    public StBannerConfig ipBanConfig;
    public StBannerConfig portBanConfig;
    public StBannerConfig hostBanConfig;
    public int ipStackPolicy;

    public StNovaSetupConfig(StGslbConfig gslbConfig, boolean isDebug, boolean isTest, String filesDir,
                             String processName, int appId, String extraInfo, int os, String appVersion, String pddId,
                             boolean enableHttpDns, StHttpDnsConfig httpDnsConfig, StBannerConfig ipBanConfig,
                             StBannerConfig portBanConfig, StBannerConfig hostBanConfig, int ipStackPolicy) {
        this.gslbConfig = gslbConfig;
        this.isDebug = isDebug;
        this.isTest = isTest;
        this.filesDir = filesDir;
        this.processName = processName;
        this.appId = appId;
        this.extraInfo = extraInfo;
        this.os = os;
        this.appVersion = appVersion;
        this.pddId = pddId;
        this.enableHttpDns = enableHttpDns;
        this.httpDnsConfig = httpDnsConfig;
        this.ipBanConfig = ipBanConfig;
        this.portBanConfig = portBanConfig;
        this.hostBanConfig = hostBanConfig;
        this.ipStackPolicy = ipStackPolicy;
    }

    @Override
    public String toString() {
        return "StNovaSetupConfig{appId=" + appId + ", processName='" + processName + "', appVersion='" + appVersion
                + "', gslbConfig=" + gslbConfig + ", httpDnsConfig=" + httpDnsConfig + '}';
    }
}
