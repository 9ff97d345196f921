/*
 * Abstract CVV store reached through one lazily built instance: get() creates a ConfigManagerImpl
 * on first use, and reset() forwards to that instance's protected resetCvv. Subclasses supply
 * reading, saving, flushing and state tracking.
 */
package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.newstartup.ConfigManagerImpl;

public abstract class CvvManager {
    private static volatile CvvManager instance;

    /**
     * Double-checked locking on ConfigManagerImpl.class: the volatile field lets callers skip the
     * lock once it is set, and the second null check under the lock stops two threads from both
     * constructing an instance.
     */
    public static CvvManager get() {
        if (null == instance) {
            synchronized (ConfigManagerImpl.class) {
                if (null == instance) {
                    instance = new ConfigManagerImpl();
                }
            }
        }

        return instance;
    }

    public static void reset() {
        CvvManager.get().resetCvv();
    }

    public abstract String getCvv(String content, String defaultCvv);

    public abstract void saveCvv(String newCvv);

    public abstract void flushCvv();

    public abstract boolean isCvvChanged();

    protected abstract void resetCvv();

    public abstract boolean isReady();

    public abstract String getCurCv();

    public abstract String getCurCVV();

    public abstract String getBackupCvv();

    public abstract void saveCvvState(String cvv, boolean savedSuccess);

    public abstract Object getSaveFlagLock();

    public abstract boolean getIsUpdatingDuringProcess();
}
