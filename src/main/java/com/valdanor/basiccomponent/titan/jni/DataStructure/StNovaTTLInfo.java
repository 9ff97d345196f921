package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * TTL bounds, in seconds, for cached GSLB and HTTP-DNS answers.
 */
public class StNovaTTLInfo {
    public int minTtl;
    public int defaultTtl;
    public int maxTtl;

    public StNovaTTLInfo(int minTtl, int defaultTtl, int maxTtl) {
        this.minTtl = minTtl;
        this.defaultTtl = defaultTtl;
        this.maxTtl = maxTtl;
    }

    @Override
    public String toString() {
        return "StNovaTTLInfo{" + minTtl + "," + defaultTtl + "," + maxTtl + '}';
    }
}
