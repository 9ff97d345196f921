package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * Ban rule for failing IPs, ports or hosts: ban time bounds in seconds, the failure count that
 * bans, and the count of successes that lifts a ban.
 */
public class StBannerConfig {
    public int minBanSeconds;
    public int maxBanSeconds;
    public int failThreshold;
    public int recoverThreshold;

    public StBannerConfig(int minBanSeconds, int maxBanSeconds, int failThreshold, int recoverThreshold) {
        this.minBanSeconds = minBanSeconds;
        this.maxBanSeconds = maxBanSeconds;
        this.failThreshold = failThreshold;
        this.recoverThreshold = recoverThreshold;
    }

    @Override
    public String toString() {
        return "StBannerConfig{" + minBanSeconds + "," + maxBanSeconds + "," + failThreshold + "," + recoverThreshold + '}';
    }
}
