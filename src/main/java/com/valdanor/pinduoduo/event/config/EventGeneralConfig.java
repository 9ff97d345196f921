/*
 * Plain holder for settings shared by all domains; ConfigManager builds it from the delegate, or
 * uses these defaults when the delegate returns nothing.
 */
package com.valdanor.pinduoduo.event.config;

public class EventGeneralConfig {

    private boolean signatureEnabled = true;

    private int timeoutInterval = 30 * 1000;

    private int diskCacheLimit = 10 * 1000;

    public boolean isSignatureEnabled() {
        return signatureEnabled;
    }

    public void setSignatureEnabled(boolean signatureEnabled) {
        this.signatureEnabled = signatureEnabled;
    }

    public int getDiskCacheLimit() {
        return diskCacheLimit;
    }

    public void setDiskCacheLimit(int diskCacheLimit) {
        this.diskCacheLimit = diskCacheLimit;
    }

    @Override
    public String toString() {
        return "EventGeneralConfig{" +
                "signatureEnabled=" + signatureEnabled +
                ", timeoutInterval=" + timeoutInterval +
                ", diskCacheLimit=" + diskCacheLimit +
                '}';
    }
}
