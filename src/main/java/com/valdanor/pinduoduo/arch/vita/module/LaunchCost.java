/*
 * Holds one mutable SDK launch cost as a long, which reads -1 until a setter call replaces it.
 */
package com.valdanor.pinduoduo.arch.vita.module;

public class LaunchCost {
    private long sdkLaunchCost = -1L;

    public long getSdkLaunchCost() {
        return sdkLaunchCost;
    }

    public void setSdkLaunchCost(long sdkLaunchCost) {
        this.sdkLaunchCost = sdkLaunchCost;
    }
}
